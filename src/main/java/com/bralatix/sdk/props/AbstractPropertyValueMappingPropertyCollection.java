package com.bralatix.sdk.props;

import java.util.function.BiFunction;

/**
 * Base for views that map property values on the way out (read) and in (write); each mapper gets
 * the property name and the value.
 *
 * @param <P> the type of the wrapped collection
 */
public abstract class AbstractPropertyValueMappingPropertyCollection<P extends PropertyCollection> extends StaticForwardingPropertyCollection<P> {

    /** A mapper that leaves every value as it is. */
    public static final BiFunction<String, String, String> BI_VALUE_IDENTITY = (name, value) -> value;

    protected final BiFunction<String, String, String> readNameValueMapper;
    protected final BiFunction<String, String, String> writeNameValueMapper;

    public AbstractPropertyValueMappingPropertyCollection(P props,
        BiFunction<String, String, String> readNameValueMapper, BiFunction<String, String, String> writeNameValueMapper) {
        super(props);
        this.readNameValueMapper = readNameValueMapper == null ? BI_VALUE_IDENTITY : readNameValueMapper;
        this.writeNameValueMapper = writeNameValueMapper == null ? BI_VALUE_IDENTITY : writeNameValueMapper;
    }

    @Override
    public String toString() {
        return "value-mapper {" + props + "}";
    }
}
