/*
 * Evaluates to true when the variable, or the "default" attribute if the variable is null, is
 * empty as judged by IndexableObjectUtil. The "trim" attribute asks for string values to be
 * trimmed first.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.util.IndexableObjectUtil;

public class VariableEmpty extends BooleanTag {

    /** Boolean value.  Whether to trim string values. */
    public static final String ATTR_TRIM = "trim";


    public VariableEmpty(final Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(final Scope scope) {
        final String varName = VariableUtil.getVariableGetNameFromAttribute(scope, this);
        if (varName == null) {
            logMissingAttributeWarning(scope, "name");
            return false;
        }

        Object checkMe = VariableUtil.getValueFromVariable(this, scope, varName, "index");
        if (checkMe == null) {
            // If both the variable and the default are missing, null is what gets passed to the
            // emptiness check.
            checkMe = getAttributeValue("default", scope);
        }

        return IndexableObjectUtil.isEmpty(checkMe, getBooleanAttributeValue(ATTR_TRIM, scope));
    }

}
