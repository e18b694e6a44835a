package com.bralatix.sdk.rs.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Properly formats text into rapid selector syntax for various use cases.
 * Wrapping a project name, topic, verb, or other text with this tag results in properly
 * formatted rapid selector syntax.
 * <p>
 * Whitespace is normalized and collapsed.
 * </p>
 * <p>
 * The supported modes are used as follows:
 * <ul>
 *   <li>LABEL_NAME - in this mode, the tag formats the enclosed text as a Rapid
 *                      Selector Label Name expression.</li>
 *   <li>PROJECT - in this mode, the tag prepends the enclosed text with :: to create a Rapid Selector
 *                 Project expression.</li>
 *   <li>REFERENCE_TYPE - in this mode, the tag formats the enclosed text as a Rapid
 *                        Selector Reference Type expression.</li>
 * </ul>
 * </p>
 */
public final class RapidSelectorFormat extends SimpleTransformingTag {

    private static final String PROP_NAME_MODE = "mode";

    private enum Mode {
        PROJECT,
        LABEL_NAME,
        REFERENCE_TYPE;
    }

    /**
     * Determines in which mode the tag operates.
     */
    private volatile Mode mode;

    @Override
    public final boolean validateConfiguration (Configuration testConfig, PrintWriter errorStream) {
        String modeName = SimpleProperties.loadString(testConfig, PROP_NAME_MODE);
        if ( StringUtils.isBlank(modeName) ) {
            printRequiredPropertyMissingOrEmpty(
                errorStream,
                testConfig.fullyQualify(PROP_NAME_MODE));
            // Returning true here signals a configuration error, so the check stops after the
            // first problem.
            return true;
        }
        // A mode name that matches no Mode constant is rejected, so setConfiguration only sees
        // known modes after validation.
        if ( null == ObjectsUtil.enumFromString(Mode.class, modeName, null )) {
            errorStream.println("No rapid selector format mode name '" + modeName + "'.");
            return true;
        }
        return false;
    }

    @Override
    public final void setConfiguration (Configuration config) {
        super.setConfiguration(config);
        // An unknown name leaves mode null; the switch then throws, and applyTransformation turns
        // that into a warning and empty output.
        this.mode = ObjectsUtil.enumFromString(Mode.class, SimpleProperties.loadString(config, PROP_NAME_MODE), null);
    }

    /**
     * @param scope <i>must not</i> be {@code null}
     */
    @Override
    protected final String applyTransformation (Scope scope, String input) {
        // Collapsing runs first, so surrounding whitespace never reaches the qualifier checks, and
        // text that was only whitespace becomes empty.
        input = StringUtil.collapseAndNormalizeWhitespace(input, true);
        try {
            return getRapidSelectorFormat(scope, input);
        } catch (RuntimeException e) {
            logWarning(
                scope,
                e,
                "Failed to create rapid selector format in " + mode + " for " + input);
            return "";
        }
    }

    private final String getRapidSelectorFormat (Scope scope, String input) {
        // Empty text is an error in every mode, which also keeps charAt(0) below in range.
        if ( input.isEmpty() ) {
            throw new IllegalArgumentException("Failed to identify text to apply rapid selector formating");
        }
        return switch (mode) {
            case PROJECT -> getRapidSelectorFormattedProject(scope, input);
            case LABEL_NAME -> getRapidSelectorFormattedLabelName(scope, input);
            case REFERENCE_TYPE -> getRapidSelectorFormattedReferenceType(scope, input);
        };
    }

    private final String getRapidSelectorFormattedProject (Scope scope, String input) {
        // Input already written as "::name" is not prefixed twice; "::abc" and "abc" both give
        // "::abc".
        input = removeLeadingProjectNameQualifier(scope, input);
        // Unreachable after removal, since "::" alone throws; kept as a guard that yields no
        // output.
        if ( input.isEmpty() ) {
            return "";
        }
        // Whitespace inside a name would split it into several rapid selector tokens, so it is
        // refused instead of escaped.
        if ( StringUtils.containsWhitespace(input) ) {
            throw new IllegalArgumentException("Project names may not contain whitespace");
        }
        return "::" + input;
    }

    private final String getRapidSelectorFormattedReferenceType (Scope scope, String input) {
        return ReferenceType.getRelationshipRapidSelectorFormat(
            null,
            getLocalLabelName(scope, input),
            false);  // create new relationship?
    }

    private final String getRapidSelectorFormattedLabelName (Scope scope, String input) {
        return LabelType.TOPIC.getRapidSelectorFormattedLabelName(
            null,
            getLocalLabelName(scope, input),
            false); // new label?
    }

    private final String getLocalLabelName (Scope scope, String input) {
        return LabelNameUtil.removeIllegalCategoryCharacters(
            removeLeadingLabelNameQualifier(scope, input));
    }

    private final String removeLeadingLabelNameQualifier (Scope scope, String input) {
        // A single leading colon is taken as an existing qualifier and dropped, so ":foo" is
        // formatted like "foo".
        if ( ':' != input.charAt(0) ) {
            return input;
        }
        // A lone ":" would leave no label name.
        if ( input.length() < 2 ) {
            throw new IllegalArgumentException("Failed to identify text to apply rapid selector formating");
        }
        return input.substring(1);
    }

    private final String removeLeadingProjectNameQualifier (Scope scope, String input) {
        if ( false == input.startsWith("::") ) {
            return input;
        }
        // "::" alone, with length 2, would leave no project name.
        if ( input.length() < 3 ) {
            throw new IllegalArgumentException("Failed to identify text to apply rapid selector formating");
        }
        return input.substring(2);
    }

}
