package com.bralatix.sdk.rs.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleTransformingTag;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts a string to one transformable to a rapid selector format.
 *
 * This tag is useful for inlining a valid relationship qualifier or project
 * name qualifier in an SDL template.
 *
 * For example, to add a project name:
 *
 * <code>
 *  <sdk:RapidSelectorFormat>::This Project</sdk:RapidSelectorFormat>
 * </code>
 *
 * will produce
 *
 * <code>::This Project</code>
 */
public final class RapidSelectorFormat extends SimpleTransformingTag {

    /**
     * Specifies what type of text we think is being transformed.
     */
    private enum Mode {
        PROJECT, // transforms a project name
        LABEL_NAME, // transforms a label name
        REFERENCE_TYPE; // transforms a relationship name

        /**
         * Loads a {@link Mode} from configuration.
         *
         * @param config the configuration.
         *
         * @throws ConfigurationException if no name or a bad name.
         */
        public static final Mode loadValidMode(Configuration config) {
            String modeName = SimpleProperties.loadString(config, PROP_NAME_MODE);
            if (StringUtils.isBlank(modeName)) {
                throw ConfiguredElement.missingOrBlankRequiredPropertyException(config, PROP_NAME_MODE);
            }

            // An unrecognized name yields null here and is reported below as a configuration error
            // instead of failing later during evaluation.
            Mode mode = ObjectsUtil.enumFromString(Mode.class, modeName, null);
            if (mode != null) {
                return mode;
            }

            throw new ConfigurationException("No rapid selector format mode name '" + modeName + "'.");
        }
    }

    private static final String PROP_NAME_MODE = "mode";

    private final Mode mode;

    /**
     * Configuration-time constructor.
     *
     * @param config the configuration.
     */
    public RapidSelectorFormat(Configuration config) {
        super(config);
        // The mode is validated at configuration time, so a bad or missing mode stops the tag from
        // being built at all.
        this.mode = Mode.loadValidMode(config);
    }

    @Override
    protected final String applyTransformation(Scope scope, String output) {
        // Whitespace is collapsed first so that surrounding template whitespace does not become
        // part of the name or hide a leading colon.
        String text = StringUtil.collapseAndNormalizeWhitespace(output, true);
        try {
            return getRapidSelectorFormat(scope, text);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Failed to create rapid selector format in "//
                + mode + " for " + text);
            return "";
        }
    }

    private final String getRapidSelectorFormat(Scope scope, String text) {
        // Blank or whitespace-only input reaches here as an empty string after normalization; the
        // exception is caught in applyTransformation, which logs it and outputs nothing.
        if (text.isEmpty()) {
            throw new IllegalArgumentException("Failed to identify text to apply rapid selector formating");
        }

        return switch (mode) {
            case LABEL_NAME -> getRapidSelectorFormattedLabelName(scope, text);

            case PROJECT -> getRapidSelectorFormattedProject(scope, text);

            case REFERENCE_TYPE -> getRapidSelectorFormattedReferenceType(scope, text);
        };
    }

    private final String getRapidSelectorFormattedProject(Scope scope, String projectName) {
        // remove any leading qualification
        projectName = removeLeadingProjectNameQualifier(scope, projectName);

        if (projectName.isEmpty()) {
            return "";
        }

        return "::" + projectName;
    }

    private final String getRapidSelectorFormattedReferenceType(Scope scope, String verbName) {
        return ReferenceType.getRelationshipRapidSelectorFormat(
            null,
            getLocalLabelName(scope, verbName),
            false);
    }

    private final String getRapidSelectorFormattedLabelName(Scope scope, String localName) {
        return LabelType.TOPIC.getRapidSelectorFormattedLabelName(
            null,

            getLocalLabelName(scope, localName),

            false);
    }

    private final String getLocalLabelName(Scope scope, String name) {
        return removeLeadingLabelNameQualifier(scope, name);
    }

    private final String removeLeadingLabelNameQualifier(Scope scope, String name) {
        // Safe because text is non-empty here. A lone ":" would leave no name, so it is rejected
        // rather than passed on as an empty label.
        if (name.charAt(0) == ':') {
            if (name.length() < 2) {
                throw new IllegalArgumentException("Failed to identify text to apply rapid selector formating");
            }

            return name.substring(1);
        }

        return name;
    }

    private final String removeLeadingProjectNameQualifier(Scope scope, String name) {
        // Only a double colon counts as a project qualifier, so "::Docs" becomes "::Docs" again
        // and "Docs" also becomes "::Docs".
        if (name.startsWith("::")) {
            // "::" alone has nothing after the qualifier and is rejected; the empty-name check in
            // the caller can then never be reached through this path.
            if (name.length() < 3) {
                throw new IllegalArgumentException("Failed to identify text to apply rapid selector formating");
            }

            return name.substring(2);
        }

        return name;
    }
}
