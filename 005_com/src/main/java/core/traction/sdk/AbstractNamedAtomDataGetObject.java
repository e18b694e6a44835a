/*
 * Adapts a named atom data interpreter to the GetObject property interface. Each lookup goes to
 * the interpreter's properties with defaults, fetched again on every call.
 */
package core.traction.sdk;

import com.bralatix.sdk.props.GetObject;

import core.traction.journal.atom.data.NamedAtomDataInterpreter;

public abstract class AbstractNamedAtomDataGetObject<N extends NamedAtomDataInterpreter<?, ?>> implements GetObject {
    protected final N dataInterpreter;

    protected AbstractNamedAtomDataGetObject(N dataInterpreter) {
        this.dataInterpreter = dataInterpreter;
    }

    @Override
    public final String getProperty(String name) {
        return dataInterpreter.getPropertiesWithDefaults().getProperty(name);
    }

    @Override
    public final String[] getPropertyNames() {
        return dataInterpreter.getPropertiesWithDefaults().getPropertyNames();
    }

    /**
     * The loader turns the named property into a typed value through the same defaulted
     * properties.
     */
    @Override
    public final <T> T getProperty(String propName, Loader<T> loader) {
        return dataInterpreter.getPropertiesWithDefaults().getProperty(propName, loader);
    }
}
