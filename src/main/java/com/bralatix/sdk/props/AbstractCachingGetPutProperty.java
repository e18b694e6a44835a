/*
 * Adds writing to the caching read wrapper by sending each putProperty straight to the wrapped
 * properties.
 */
package com.bralatix.sdk.props;

public abstract class AbstractCachingGetPutProperty<G extends GetPutProperty> extends AbstractCachingGetProperty<G> implements GetPutProperty {

    public AbstractCachingGetPutProperty(G props, PropertyCache cache) {
        super(props, cache);
    }


    @Override
    public final void putProperty(String name, String value) {
        // This method writes only to the wrapped object and never touches the cache.
        props.putProperty(name, value);
    }

}
