package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public class BooleanVariableTag extends BooleanTag {

    /**
     * Takes a tag with any supported variable evaluation and tests
     * to see if the variable is set and coerces to boolean (true for "true", etc.)
     * Uses VariableTag.getVariableValue to get the value.
     *
     * @param tag           The tag that you want to determine if the referred to variable is "true".
     * @param scope         Tag evaluation scope.
     * @param defaultValue  The default value to use if the value doesn't convert to a boolean.
     * @return              The converted boolean value or the passed in default value.
     */
    public static final boolean getVariableValueAsBoolean(Tag tag, Scope scope, final BooleanSupplier defaultValue) {
        // Boolean and BooleanSupplier values are used as they stand; a Supplier result and any
        // other value are parsed as text.
        final Object value = VariableTag.getVariableValue(tag, scope);

        // If a Boolean or BooleanSupplier is provided, return direct value.
        if(value instanceof Boolean b) {
            return b;
        } else if(value instanceof BooleanSupplier bs) {
            return bs.getAsBoolean();
        } else if(value instanceof Supplier<?> s) {
            return NativeTypeConversion.stringToBoolean(Objects.toString(s.get(), null), defaultValue.getAsBoolean());
        }

        // Otherwise convert supplied value to a string and evaluate.
        return NativeTypeConversion.stringToBoolean(VariableTag.getVariableValueAsString(tag, scope),
                defaultValue.getAsBoolean());
    }

    @Override
    public final boolean isTrue(Scope scope) {
        // The default is computed only when parsing fails.
        return getVariableValueAsBoolean(this, scope, () -> getDefaultValue(scope));
    }

    protected boolean getDefaultValue(Scope scope) {
        return getDefaultValueFromTagConfiguration();
    }

    protected final boolean getDefaultValueFromTagConfiguration() {
        // Reads "default" from the tag configuration, false when absent.
        return SimpleProperties.loadBoolean(getConfiguration(), "default", false);
    }
}
