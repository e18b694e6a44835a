/*
 * Boolean condition over a named variable. A Boolean value is returned as it is, and any other
 * value is converted from its string form. The default attribute, false when absent, supplies the
 * result when no name is given or the conversion needs a fallback.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;

import java.util.Objects;

/**
 * The condition is true if the value of the named variable is
 * <code>true</code>; otherwise the "default" attribute decides, e.g. for undefined variables.
 *
 */
public class VariableBoolean extends BooleanTag {

    public static final String ATTR_NAME = "name";
    public static final String ATTR_DEFAULT = "default";
    public static final String ATTR_INDEX = "index";
    
    @Override
    public final boolean isTrue(Scope scope) {
        String variableName = VariableUtil.getVariableGetNameFromAttribute(scope, this);
        if(variableName==null) {
            logMissingObjectWarning(scope, new MissingObjectException("No variable name specified."));
            
            // A missing name logs a warning and still yields the default, not an exception.
            return getDefaultValue(scope);
        }
        
        Object value = getValueFromVariable(scope, variableName);
        if(value instanceof Boolean) {
            return (Boolean)value;
        }
        // An undefined variable gives a null string here, so the default attribute decides its
        // result.
        return NativeTypeConversion.stringToBoolean(Objects.toString(value, null), getDefaultValue(scope));
    }

    protected boolean getDefaultValue(Scope scope) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_DEFAULT, scope), false);
    }
}
