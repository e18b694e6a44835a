/*
 * Adds writing to the name-mapping view by mapping the published name before storing the value in
 * the wrapped properties.
 */
package com.bralatix.sdk.props;

/**
 *
 * @param <G> the type of property being used
 */
public abstract class AbstractPropertyNameMappingGetPutProperty<G extends GetPutProperty> extends AbstractPropertyNameMappingGetProperty<G> implements GetPutProperty {

    public AbstractPropertyNameMappingGetPutProperty(G props, PropertyNameMapper nameMapper) {
        super(props, nameMapper);
    }

    @Override
    public final void putProperty(String name, String val) {
        // The value is stored under the mapped name, so getProperty with the same published name
        // reads it back.
        props.putProperty(nameMapper.getPropertyName(name), val);
    }




}
