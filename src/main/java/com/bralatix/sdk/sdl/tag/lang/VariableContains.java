/*
 * Tests whether a variable's value contains the value given by the tag's assignment attribute, as
 * a boolean tag. After the variable name and value (with its optional "index" sub-key) are found,
 * one of three paths decides the result. If the value is a String and splitting is on, its tokens
 * are matched. If the value to find is null, a null-containment check runs. Otherwise a
 * containment test is picked by the type of the variable's value. A missing name or a missing
 * variable value logs a warning and yields false.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.GetPropertyAt;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.VariableUtil;
import com.bralatix.sdk.util.EnhancedCharSequence;
import com.bralatix.sdk.util.StringUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Strings;

public final class VariableContains extends BooleanTag {

    /** Boolean value.  Whether a {@code String} variable is to be split into tokens. */
    public static final String ATTR_SPLIT_STRING = "splitString";

    public VariableContains(final Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(final Scope scope) {
        final String varName = VariableUtil.getVariableSetNameFromAttribute(this, scope, true);
        if (varName == null) {
            logMissingObjectWarning(scope, new MissingObjectException("No variable name was specified."));
            return false;
        }

        // The "index" attribute names an optional sub-key inside the variable, so the test can run
        // on one element of a larger structure.
        final Object checkMe = VariableUtil.getValueFromVariable(this, scope, varName, "index");
        if (checkMe == null) {
            logMissingObjectWarning(scope, new MissingObjectException("No collection-like object for contains test."));
            return false;
        }

        // Whether the variable name is a reference variable is passed on to the attribute lookup,
        // so the value to look for is resolved the same way the name was.
        final Object value = VariableUtil.getAssignmentValueFromAttribute(this, scope, VariableUtil.isReferenceVariable(varName), true);

        // a String variable is treated as a list of tokens unless splitting is turned off
        if ((value != null) && (checkMe instanceof String checkMeString) && getBooleanAttributeValue(ATTR_SPLIT_STRING, scope, true)) {
            // Tokens are compared with equals, so the value must equal a whole token with a
            // matching type. For example, "b" matches the token "b" but not "bc", and an Integer
            // value never equals a String token.
            return (StringUtil.getTrimmedNonEmptyListElements(checkMeString).stream().anyMatch(value::equals));
        }
        else if (value == null) {
            // The warning is only a hint: the check still runs, and only collection-like types can
            // answer it.
            logWarning(scope, new ConfigurationException(), "Suspicious check for whether " + StringUtil.debugObject(checkMe) + " contains a null value");
            // Runtime exceptions are caught because some containers reject a null argument to
            // their contains method, and a failure here should give false rather than stop
            // evaluation.
            try {
                return switch (checkMe) {
                    // GetPropertyAt comes first, so an object that is both a GetPropertyAt and an
                    // Iterable is tested through its own contains.
                    case GetPropertyAt storedProperties -> storedProperties.contains(null);
                    case Iterable<?> iterableValue       -> Iterables.contains(iterableValue, null);
                    case Object[] objectArrayValue       -> ArrayUtils.contains(objectArrayValue, null);
                    default -> {
                        logWarning(scope, new IllegalArgumentException(), "Don't know how to test whether " + StringUtil.debugObject(checkMe) + " contains a null value");
                        yield false;
                    }
                };
            }
            catch (final RuntimeException e) {
                logWarning(scope, e, "Check for containment of null value failed");
                return false;
            }
        }
        else {
            // The value is not null here, so it is safe to call value.toString() in the character
            // cases.
            return switch (checkMe) {
                // Character types get a substring test on the value's string form rather than an
                // element test. For example, with splitting off, "abc" contains "bc", and "x5y"
                // contains the Integer 5.
                case String stringValue          -> stringValue.contains(value.toString());
                case EnhancedCharSequence ecsValue -> ecsValue.contains(value.toString());
                case CharSequence charSeqValue   -> Strings.CS.contains(charSeqValue, value.toString());
                case GetPropertyAt storedProperties -> storedProperties.contains(value);
                // Iterables.contains and ArrayUtils.contains compare elements with equals, so an
                // element counts only if it is equal in both value and type.
                case Iterable<?> iterableValue -> Iterables.contains(iterableValue, value);
                case Object[] objectArrayValue -> ArrayUtils.contains(objectArrayValue, value);
                default -> {
                    logWarning(scope, new IllegalArgumentException(), "Don't know how to test whether " + StringUtil.debugObject(checkMe) + " contains a value");
                    yield false;
                }
            };
        }
    }

}
