package com.bralatix.sdk.props;

/**
 * A implementation of {@link GetPutProperty} for use when we have properties from defaults and
 * a separate list of property names that are from the locals.
 */
public class AbstractGetPutPropertyLocator<G extends GetPutProperty> extends AbstractGetPropertyLocator<G> implements GetPutProperty {

    /**
     * Reads resolve against locals and defaults; writes always go to locals.
     */
    public AbstractGetPutPropertyLocator(G locals, GetProperty defaults) {
        super(locals, defaults);
    }

    @Override
    public final void putProperty(String name, String val) {
        // Defaults are read-only through this view, so puts never reach them.
        locals.putProperty(name, val);
    }

}
