package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Basic variable that resolves to <code>true</code> or <code>false</code>.
 */
public class BooleanVariableTag extends BooleanTag {

    /**
     * Resolution order: a Boolean value is used as is, then a BooleanSupplier is asked, then any
     * other Supplier's result is parsed as text, and anything else goes through the variable's
     * string form. The default is only consulted when parsing text fails or yields nothing, so
     * defaultValue may be lazy.
     */
    public static final boolean getVariableValueAsBoolean(final Tag tag, final Scope scope, BooleanSupplier defaultValue) {
        final Object value = VariableTag.getVariableValue(tag, scope);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof BooleanSupplier) {
            return ((BooleanSupplier) value).getAsBoolean();
        } else if (value instanceof Supplier<?>) {
            // A Supplier returning null becomes a null string here, which falls back to the
            // default value.
            return NativeTypeConversion.stringToBoolean(Objects.toString(((Supplier<?>) value).get(), null),
                    defaultValue.getAsBoolean());
        } else {
            return NativeTypeConversion.stringToBoolean(
                    VariableTag.getVariableValueAsString(tag, scope),
                    defaultValue.getAsBoolean());
        }
    }

    /**
     * Initializes the variable from the given configuration.
     *
     * @param config Configuration data used to initialize the tag.
     */
    public BooleanVariableTag(final Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(final Scope scope) {
        // The default lambda defers getDefaultValue so subclasses that read the scope are only
        // called when the variable can't be read as a boolean.
        if (getVariableValueAsBoolean(this, scope, () -> getDefaultValue(scope))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the default value when this component is invoked.
     * <p>
     * The base class implementation returns {@link #getDefaultValueFromTagConfiguration()}.
     * </p>
     *
     * @param scope the scope.
     *
     * @return the default value.
     */
    protected boolean getDefaultValue(final Scope scope) {
        return getDefaultValueFromTagConfiguration();
    }

    /**
     * Gets the default value from the tag configuration.
     *
     * @return the default value from the tag configuration, or <code>false</code> if there isn't one available.
     */
    protected final boolean getDefaultValueFromTagConfiguration() {
        return SimpleProperties.loadBoolean(getConfiguration(), "default", false);
    }
}
