/*
 * Prints a variable whose name comes from the tag's configured "variable" property. If that
 * property is not set, the tag's own name is used. The static helpers let other tags resolve
 * variable names and values the same way. A Supplier's value is unwrapped before it is printed.
 * When the value resolves to null, the tag prints its configured "default", or an empty string if
 * there is none.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;
import java.util.function.Supplier;

public class VariableTag extends Tag {

    /** String.  Name of the variable holding the value. */
    private static final String PROP_NAME_VARIABLE = "variable";
    /**
     * The tag attribute and the configuration property use the same key, "variable".
     */
    private static final String ATTR_VAR = PROP_NAME_VARIABLE;


    public static final String getConfiguredVariableName(final GetProperty config) {
        return SimpleProperties.loadString(config, PROP_NAME_VARIABLE);
    }

    public static final String getVariableName(final Tag variableTag) {
        return getVariableName(variableTag, variableTag.getName());
    }

    /**
     * Precedence is the override, then the "variable" attribute, then the tag's name. For example,
     * with no override and no attribute, a tag named "foo" reads the variable "foo". This overload
     * does not consult the configuration property, unlike the other two overloads.
     */
    public static final String getVariableName(final Tag variableTag, final Scope scope, final String overrideVariableName) {
        if (overrideVariableName != null) {
            return overrideVariableName;
        }

        final String attrVar = variableTag.getAttributeValue(ATTR_VAR, scope);
        return (attrVar != null ? attrVar : variableTag.getName());
    }

    public static final String getVariableName(final Tag variableTag, final String defaultValue) {
        return SimpleProperties.loadString(variableTag.getConfiguration(), PROP_NAME_VARIABLE, defaultValue);
    }

    /**
     * The name is resolved from configuration only, never from the tag's attributes in the current
     * scope.
     */
    public static final Object getVariableValue(final Tag tagWithVariableValue, final Scope scope) {
        final String variableName = getVariableName(tagWithVariableValue);
        return scope.getVariable(variableName);
    }

    public static final <T> T getVariableValue(final Tag tagWithVariableValue, final Scope scope, final Class<T> c) {
        final String variableName = getVariableName(tagWithVariableValue);
        return scope.getVariable(variableName, c);
    }

    public static final String getVariableValueAsString(final Tag tagWithVariableValue, final Scope scope) {
        final Object objectValue = getVariableValue(tagWithVariableValue, scope);
        // A Supplier is called on each read, so it can yield a fresh value each time. For example,
        // a Supplier returning 42 gives "42", and one returning null gives null.
        return switch (objectValue) {
            case CharSequence casted -> casted.toString();
            case Supplier<?> casted  -> Objects.toString(casted.get(), null);
            case null, default       -> Objects.toString(objectValue, null);
        };
    }
    
    
    public VariableTag(final Configuration config) {
        super(config);
    }
    
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        out.print(getVariableValue(scope));
    }
    
    private final String getVariableValue(final Scope scope) {
        final String result = getVariableValueAsString(this, scope);
        if (result != null) {
            return result;
        }
        
        // Null from the variable, including a Supplier that returns null, triggers the default.
        return getDefaultValue(scope);
    }

    protected String getDefaultValue(final Scope scope) {
        return getDefaultValueFromTagConfiguration();
    }

    private final String getDefaultValueFromTagConfiguration() {
        // An absent "default" property gives an empty string.
        return SimpleProperties.loadString(getConfiguration(), "default", "");
    }
    
}
