package com.bralatix.settings.special;

import com.google.common.collect.ImmutableSet;
import com.google.common.html.HtmlEscapers;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ContentSecurityPolicy;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.settings.TextArea;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link TextArea} subclass that manages the configuration and validation of a single CSP sources policy as
 * configured in a {@code <contentsecurityPolicy>} block.
 */
public final class ContentSecurityPolicySourcesSetting extends TextArea {
    //CHECKSTYLE:MAGIC:OFF
    private static final String PROP_NAME_SOURCE_TYPE = "source_type";
    //CHECKSTYLE:MAGIC:ON

    /**
     * The type of sources this instance manages.
     */
    private volatile ContentSecurityPolicy.SourceType type;

    /**
     * @see com.bralatix.settings.TextArea.Editor
     */
    private static final class Editor extends TextArea.Editor {
        /**
         * The type of sources the fields of this instance get and set.
         */
        private final ContentSecurityPolicy.SourceType type;

        /**
         * @param value A value that may be multi-valued.
         * @return If {@code value} is not blank, this method returns {@code value} as is, if it contains newlines or
         * return carriage characters, and returns {@code value} replacing commas with newlines otherwise. If {@code
         * value} is blank, this method returns it as is.
         *
         * @see #getDefaultValue(GetProperty)
         * @see #getCurrentValue(GetProperty)
         */
        private static final String getUseValue(final String value) {
            // A blank value is returned unchanged, so null stays null and is not turned into an
            // empty string.
            if (StringUtils.isBlank(value)) {
                return value;
            } else if (value.contains("\n") || value.contains("\r")) {
                return value;
            }
            // A single-line stored value is read as comma separated and shown one source per line,
            // e.g. "'self',https:" becomes two lines.
            return value.replace(',', '\n');
        }

        /**
         * Constructor.
         *
         * @param type The type of source that the containing {@link ContentSecurityPolicySourcesSetting} manages.
         */
        private Editor(final ContentSecurityPolicy.SourceType type) {
            super();
            this.type = type;
        }

        /**
         * Permits the setting specific part of this {@link Editor} to be overridden by subclasses.
         *
         * @param setting The parent {@link ContentSecurityPolicySourcesSetting}.
         */
        public final void init(final ContentSecurityPolicySourcesSetting setting) {
            super.init(setting);
        }

        /**
         * @param form The set of properties from the web form.
         * @param store The set of properties to override.
         * @return {@code false} if any of the submitted sources is not a valid CSP source or {@code true} otherwise.
         *
         * @see com.bralatix.settings.TextArea.Editor#process(GetProperty, GetPutProperty)
         */
        @Override
        public final boolean process(final GetProperty form, final GetPutProperty store) {
            final String useDefaultStr = SimpleProperties.loadString(form, "usedefault");
            // A null "usedefault" with nothing stored means the form did not post this field;
            // returning true keeps the store unchanged.
            if (null == useDefaultStr && !store.hasProperty(null)) {
                //Nothing was submitted and nothing is stored, so there is nothing to do.
                return true;
            } else {
                if (NativeTypeConversion.stringToBoolean(useDefaultStr, false)) {
                    //Using the default means the stored value is dropped.
                    store.removeProperty(null);
                } else {
                    // Input without line breaks is split as a list, as saved by older single-line
                    // forms; otherwise each trimmed non-empty line is one source.
                    final String value = StringUtils.trimToEmpty(form.getProperty(null));
                    final Set<String> sources;
                    if (value.isEmpty()) {
                        // An empty submission is still saved, as an empty list, so it overrides
                        // the default rather than falling back to it.
                        sources = ImmutableSet.of();
                    } else if (!value.contains("\n") && !value.contains("\r")) {
                        // A LinkedHashSet drops duplicate sources while keeping the order they
                        // were entered in.
                        sources = new LinkedHashSet<>();
                        NativeTypeConversion.stringToList(value, sources);
                    } else {
                        sources = StringUtil.getTrimmedNonEmptyLines(value).collect(
                            Collectors.toCollection(LinkedHashSet::new));
                    }
                    // The sources are saved before validation, so invalid entries stay in the
                    // store and the user sees them again with the error.
                    SimpleProperties.saveListSingleProperty(store, null, sources, true, false);

                    //If there are any invalid values, the editor page should not be saved or exited.
                    final List<String> problems = new ArrayList<>();
                    for (final String source : sources) {
                        if (!ContentSecurityPolicy.isValidSource(source)) {
                            problems.add(source);
                        }
                    }
                    if (!problems.isEmpty()) {
                        // The plain and HTML messages list the same rejected sources, one per
                        // line; returning false keeps the editor page open.
                        this.mainErrorMessage = i18n.core(
                            "setting_server_http_csp_policy_sources_sources_invalid_message_prefix") + "\n"
                            + StringUtil.join(problems, '\n');
                        this.mainErrorMessageHtml = i18n.core(
                            "setting_server_http_csp_policy_sources_sources_invalid_message_prefix") + "<br>"
                            + problems.stream().map(HtmlEscapers.htmlEscaper()::escape)
                                .collect(Collectors.joining("<br>"));
                        return false;
                    }
                }
                return true;
            }
        }

        /**
         * @see Editor
         */
        @Override
        public final boolean modifyScope(final Scope scope, final GetProperty store) {
            final boolean ret = super.modifyScope(scope, store);
            // The source type is put in scope so the page can show the built-in sources and the
            // sources each plugin adds for this type.
            scope.setCurrent(ContentSecurityPolicy.SourceType.class, type);
            scope.setVariable("sourceTypeName", type.name().toLowerCase());
            scope.setVariable("builtinSources", type.getAlwaysAllowedSources());
            final Map<String, ? extends Set<String>> plugin2sources = scope.getContext().getServer().getSettings()
                .getContentSecurityPolicy().getPluginSources(type);
            scope.setVariable("plugins", plugin2sources.keySet());
            scope.setVariable("plugin2sources", new SourcesGetProperty(plugin2sources));
            return ret;
        }

        @Override
        public final String getDefaultValue(final GetProperty store) {
            return getUseValue(super.getDefaultValue(store));
        }

        @Override
        public final String getCurrentValue(final GetProperty store) {
            return getUseValue(super.getCurrentValue(store));
        }
    }

    /**
     * An internal {@link GetProperty} implementation for use in an {@link Editor} instance that returns those sources
     * configured in specific plugin blocks.
     */
    private static final class SourcesGetProperty implements GetProperty {
        /**
         * The set of plugin sources.
         */
        private final Map<String, ? extends Set<String>> pluginName2sources;

        /**
         * Constructor.
         */
        public SourcesGetProperty(final Map<String, ? extends Set<String>> plugin2sources) {
            pluginName2sources = plugin2sources;
        }

        /**
         * @see GetProperty#getProperty(String)
         */
        @Override
        public String getProperty(final String name) {
            // Each plugin's sources are joined with commas, matching the single-line form that
            // getUseValue turns back into lines.
            return StringUtil.join(pluginName2sources.get(name), ",");
        }

        /**
         * @see GetProperty#getPropertyNames()
         */
        @Override
        public String[] getPropertyNames() {
            final Set<String> pluginNames = pluginName2sources.keySet();
            return pluginNames.toArray(new String[pluginNames.size()]);
        }
    }

    /**
     * @param errors Any detected errors are written to this instance.
     * @return Whether or not a problem was detected with the values of the properties in {@code config}.
     *
     * @see com.bralatix.settings.TextArea#validateConfiguration(Configuration, PrintWriter)
     */
    @Override
    public final boolean validateConfiguration(final Configuration config, final PrintWriter errors) {
        final String sourceTypeStr = config.getProperty(PROP_NAME_SOURCE_TYPE);
        // A missing type is reported but stops validation there, so the unknown-type check below
        // only runs on a non-blank value.
        if (StringUtils.isBlank(sourceTypeStr)) {
            this.printRequiredPropertyMissingOrEmpty(errors, config.fullyQualify(PROP_NAME_SOURCE_TYPE));
            return true;
        }

        // Any name that does not match a SourceType constant is rejected here, since
        // setConfiguration would otherwise leave the type null.
        if (null == ObjectsUtil.enumFromString(ContentSecurityPolicy.SourceType.class, sourceTypeStr, null)) {
            errors.println("The " + config.fullyQualify(PROP_NAME_SOURCE_TYPE)
                + " property does not refer to a known CSP source type.");
            return true;
        }

        return false;
    }

    /**
     * @see com.bralatix.settings.TextArea#setConfiguration(Configuration)
     */
    @Override
    public final void setConfiguration(final Configuration config) {
        super.setConfiguration(config);
        // An unknown or missing name leaves the type null; validateConfiguration is what reports
        // that case.
        type = ObjectsUtil.enumFromString(ContentSecurityPolicy.SourceType.class, config.getProperty(
            PROP_NAME_SOURCE_TYPE), null);
    }

    /**
     * @see com.bralatix.settings.TextArea#getEditor(SettingContainer)
     */
    @Override
    public final SettingEditor getEditor(final SettingContainer container) {
        // The editor copies the type at creation, so a later reconfiguration does not change an
        // editor that is already open.
        final ContentSecurityPolicySourcesSetting.Editor ret = new ContentSecurityPolicySourcesSetting.Editor(type);
        ret.init(this);
        return ret;
    }
}
