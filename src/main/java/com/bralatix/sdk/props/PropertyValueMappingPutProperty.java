package com.bralatix.sdk.props;

import com.bralatix.sdk.util.Transformer;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

/**
 * A {@link PutProperty} that maps each value before handing it on to the wrapped one.
 */
public final class PropertyValueMappingPutProperty implements PutProperty {

    /**
     * Values written through the result are transformed first; null values (removals) pass
     * unchanged.
     */
    public static final PutProperty wrapWithValueTransformer(PutProperty props, Transformer transformer) {
        if (transformer == null) return props;
        return wrapWithValueTransformer(props, transformer.asUnaryOperator());
    }

    public static final PutProperty wrapWithValueTransformer(PutProperty props, UnaryOperator<String> transformer) {
        if (props == null || transformer == null) return props;
        return new PropertyValueMappingPutProperty(props, (name, value) -> value == null ? null : transformer.apply(value));
    }

    private final PutProperty props;
    private final BiFunction<String, String, String> writeNameValueMapper;

    public PropertyValueMappingPutProperty(PutProperty props, BiFunction<String, String, String> writeNameValueMapper) {
        this.props = Objects.requireNonNull(props, "wrapped properties");
        this.writeNameValueMapper = Objects.requireNonNull(writeNameValueMapper, "value mapper");
    }

    @Override
    public final void putProperty(String name, String value) {
        props.putProperty(name, writeNameValueMapper.apply(name, value));
    }

    @Override
    public String toString() {
        return "PutProperty: value-mapper {" + props + "}";
    }
}
