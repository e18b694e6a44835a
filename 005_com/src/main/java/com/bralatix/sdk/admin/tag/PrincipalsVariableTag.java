package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.sdl.tag.lang.VariableTag;

import java.util.Arrays;

/**
 * Tag that loops over an Iterable or array of {@link com.bralatix.sdk.admin.Principal}
 * from the specified configured variable.
 *
 * <pre>
 * &lt;sdl:principal.MyVariableTag&gt;
 *   &lt;sdl:current.value property="name" default="no name"&gt;
 * &lt;/sdl:principal.MyVariableTag&gt;
 * </pre>
 *
 * <h3>Inherited Attributes</h3>
 * @see PrincipalsTag
 *
 * <h3>{@value #ATTR_VAR} Attribute</h3>
 * <p>The {@value #ATTR_VAR} attribute specifies the scope name from which to
 * extract the values.</p>
 */
public final class PrincipalsVariableTag extends PrincipalsTag {
    /**
     * <p>The {@value #ATTR_VAR} attribute specifies the scope name from which to
     * extract the values. If the {@code variable} configuration value is not
     * specified, the configuration name is used as the variable name.</p>
     */
    public static final String ATTR_VAR = "variable";

    /**
     * This is set whenever a configuration is applied. It is volatile so that a value set during
     * configuration is visible to threads that evaluate the tag.
     */
    private volatile String configVariableName = null;

    @Override
    public final void setConfiguration(final Configuration config) {
        super.setConfiguration(config);

        // Defaults to the configuration's own name, so after configuration this field is never
        // null unless that name is null.
        this.configVariableName = SimpleProperties.loadString(config, ATTR_VAR, config.getName());
    }
    @Override
    protected final Iterable<? extends Principal> getValues(final Scope scope, final Scope localScope) {
        final String varName = getVariableName(scope);
        Object variable;
        Iterable<? extends Principal> principals;

        // Resolves the variable with "index" as an extra lookup parameter, through VariableUtil.
        variable = VariableUtil.getValueFromVariable(this, scope, varName, "index");
        switch (variable) {
            case null:
                logMissingObjectWarning(scope, new MissingObjectException("Principal Collection"));
                principals = null;
                break;
            case Iterable<?> list:
                // This is an unchecked cast: a non-Principal element only fails later, when the
                // loop uses it.
                principals = (Iterable<? extends Principal>) list;
                break;
            // Arrays are wrapped as a fixed-size list view, without copying.
            case final Principal[] arr:
                principals = Arrays.asList(arr);
                break;
            default:
                logWarning(scope, new ClassCastException(variable.getClass().getName()),
                        VariableTag.getVariableName(this) + " does not appear to be an Iterable/Iterator of Activity.");
                principals = null;
                break;
        }

        return principals;
    }

    private final String getVariableName(final Scope scope) {
        // The attribute is consulted only when no configuration has set a name.
        if (this.configVariableName == null) {
            return this.getAttributeValue(ATTR_VAR, scope);
        } else {
            return this.configVariableName;
        }
    }
}
