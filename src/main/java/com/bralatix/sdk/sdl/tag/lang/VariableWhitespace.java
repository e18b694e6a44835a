/*
 * Evaluates to true when the variable, or the "default" attribute if the variable is null, holds
 * only whitespace characters. A null value gives false. Types that are not character sequences log
 * a warning and give false.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.util.EnhancedCharSequence;

import org.apache.commons.lang3.StringUtils;

public class VariableWhitespace extends BooleanTag {

    /** String.  The name of the variable to check. */
    public static final String ATTR_NAME = "name";

    /** String.  An optional sub-key of the variable to check. */
    public static final String ATTR_INDEX = "index";

    /** String.  The value to check if the variable is not set. */
    public static final String ATTR_DEFAULT = "default";

    public VariableWhitespace(final Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(final Scope scope) {
        final String varName = VariableUtil.getVariableGetNameFromAttribute(scope, this);
        if (varName == null) {
            logMissingAttributeWarning(scope, ATTR_NAME);
            return false;
        }

        Object checkMe = VariableUtil.getValueFromVariable(this, scope, varName, ATTR_INDEX);
        if (checkMe == null) {
            checkMe = getAttributeValue(ATTR_DEFAULT, scope);
        }

        // Empty text counts as whitespace in the character cases. For example, "" and " \t" give
        // true, while " a" gives false. String is matched before CharSequence, so it uses its own
        // isBlank.
        return switch (checkMe) {
            case null         -> false;
            case String casted                    -> casted.isBlank();
            case EnhancedCharSequence casted -> casted.isBlank();
            case CharSequence casted         -> StringUtils.isWhitespace(casted);
            default -> {
                logWarning(scope, new IllegalArgumentException(), "Can't check objects of type " + checkMe.getClass() + " for whitespace");
                yield false;
            }
        };
    }

}
