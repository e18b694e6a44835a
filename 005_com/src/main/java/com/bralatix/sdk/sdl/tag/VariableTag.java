package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;

/**
 * Support the use of tags in SDL with a name and a default value using properties 
 * to configure the defaults. Does not support complex output, just the result of 
 * toString() on the underlying value object.
 */
public class VariableTag extends Tag {
    public VariableTag(Configuration config) {
        super(config);
    }


    private static final String PROP_NAME_VARIABLE = "variable";

    private static final String getVariableName(final Tag tag) {
        // The variable name comes from the "variable" property, falling back to the
        // configuration's own name.
        return SimpleProperties.loadString(tag.getConfiguration(), VariableTag.PROP_NAME_VARIABLE, tag.getConfiguration().getName());
    }

    public static final Object getVariableValue(final Tag tag, final Scope scope) {
        return scope.getVariable(VariableTag.getVariableName(tag));
    }

    public static final String getVariableValueAsString(final Tag tag, final Scope scope) {
        // A null variable stays null here, so the caller can tell it apart from an empty value and
        // use the default.
        return Objects.toString(getVariableValue(tag, scope), null);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        out.print(this.getVariableValue(scope));
    }

    private final String getVariableValue(final Scope scope) {
        // An empty string from the scope counts as present and is printed instead of the default.
        final String fromScope = getVariableValueAsString(this, scope);
        if (fromScope != null) {
            return fromScope;
        } else {
            return getDefaultValue(scope);
        }
    }

    /**
     * Gets the default value. May be overriden in subclasses.
     *
     * @param scope
     * @return Empty string if no default value found.
     */
    protected String getDefaultValue(final Scope scope) {
        return this.getDefaultValueFromTagConfiguration();
    }

    /**
     * Implement a mechaninsm to return the default value only from properties.
     * This value may be the empty string, using property "default". We return
     * the empty string so as not to force a user to provide it. The empty
     * string is preferred over null as an answer for the likely cases of this
     * tag, that the default is concatenated.
     */
    private final String getDefaultValueFromTagConfiguration() {
        // Defaults to the empty string so output never prints "null".
        return SimpleProperties.loadString(this.getConfiguration(), "default", "");
    }
}
