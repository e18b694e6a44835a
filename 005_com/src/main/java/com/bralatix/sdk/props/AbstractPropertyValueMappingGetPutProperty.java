/*
 * Wraps a property store and changes values both ways: a read passes the name and stored value
 * through the read mapper, and a write passes the name and new value through the write mapper
 * before storing.
 */
package com.bralatix.sdk.props;

import java.util.function.BiFunction;

/**
 * Read and write properties from a different source
 * using a property name/value mapper.
 *
 */
public abstract class AbstractPropertyValueMappingGetPutProperty<G extends GetPutProperty> extends AbstractPropertyValueMappingPropertyCollection<G> implements GetPutProperty {

    public AbstractPropertyValueMappingGetPutProperty(G props, BiFunction<String, String, String> readNameValueMapper,BiFunction<String,String,String> writeNameValueMapper) {
        super(props, readNameValueMapper, writeNameValueMapper);
    }


    @Override
    public final String getProperty(String name) {
        return readNameValueMapper.apply(name, props.getProperty(name));
    }


    @Override
    public final String[] getPropertyNames() {
        return props.getPropertyNames();
    }


    @Override
    public final void putProperty(String name, String val) {
        // The mapper sees the name, but the name is stored unchanged; only the value is
        // transformed.
        props.putProperty(name, writeNameValueMapper.apply(name,val));
    }



}
