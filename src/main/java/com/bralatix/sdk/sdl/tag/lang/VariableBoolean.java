package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;

import java.util.Objects;

/**
 * Evaluates the value of a named variable as a boolean.
 * <p>
 * A Boolean value is used as is; any other value is converted from its string form.
 * If no variable name is given or the value cannot be converted, the boolean
 * {@code default} attribute is used.
 */
public class VariableBoolean extends BooleanTag {

    public static final String ATTR_NAME = "name";
    public static final String ATTR_DEFAULT = "default";
    public static final String ATTR_INDEX = "index";

    public VariableBoolean(Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        String variableName = VariableUtil.getVariableGetNameFromAttribute(scope, this);
        if (variableName == null) { // no variable name, use default value
            logMissingObjectWarning(scope,
                        new MissingObjectException("No variable name specified."));
            return getDefaultValue(scope);
        } else {
            Object value = getValueFromVariable(scope, variableName);
            // A Boolean value is used directly, skipping the string conversion.
            if (value instanceof Boolean bool) {
                return bool.booleanValue();
            }
            // A null or unconvertible value falls back to the default attribute.
            return NativeTypeConversion.stringToBoolean(Objects.toString(value, null), getDefaultValue(scope));
        }

    }

    /**
     * Returns the default value for the given scope.
     * <p>
     * By default uses the boolean ATTR_DEFAULT, or false if no setting is available.
     *
     * @param scope the current scope
     *
     * @return the default value of the boolean for the current scope
     */
    protected boolean getDefaultValue(Scope scope) {
        // Without a default attribute, or with one that does not parse, the result is false.
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_DEFAULT, scope), false);
    }
}
