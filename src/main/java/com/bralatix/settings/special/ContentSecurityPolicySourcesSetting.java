/*
 * Stores the list of allowed sources for one Content Security Policy source type, which is read
 * from the required "source_type" property when the setting is built. Its editor changes stored
 * values for display by turning a single comma-separated line into one source per line. On submit
 * it either clears the stored value or parses the text into an ordered set with no duplicates,
 * saves that set, and then checks each source. It also puts into the page scope the source type,
 * its always-allowed sources and the sources that plugins add, the last wrapped in a read-only
 * property view.
 */
package com.bralatix.settings.special;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.http.ContentSecurityPolicy;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.settings.TextArea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Provides a means for configuring the list of allowed sources to be used in a
 * Content Security Policy.  An instance of this class will deal with a single
 * source type, as specified via the initial Configuration values.
 * </p>
 */
public final class ContentSecurityPolicySourcesSetting
    extends TextArea
{

    private static final class Editor
        extends TextArea.Editor
    {
        /**
         * A null or blank value is returned unchanged. A value with no line breaks is treated as
         * comma-separated, so each comma becomes a newline: "'self',https:" becomes
         * "'self'\nhttps:". A value that already has line breaks is returned as it is, commas
         * included.
         */
        private static final String getUseValue(String value) {
            if (StringUtils.isBlank(value)) return value;

            if (!value.contains("\n") && !value.contains("\r"))
                value = value.replace(',', '\n');

            return value;
        }

        private Editor(SettingContainer container, Setting setting) {
            super(container, setting);
        }

        @Override
        public final boolean process(GetProperty form, GetPutProperty store) {
            String useDefaultStr = SimpleProperties.loadString(form, "usedefault");
            // If the form sent no "usedefault" field and nothing is stored, there is nothing to
            // change, so processing succeeds without touching the store.
            if (useDefaultStr == null && !store.hasProperty(null)) return true;

            // A true "usedefault" removes the stored value, so the setting goes back to its
            // default.
            if (NativeTypeConversion.stringToBoolean(useDefaultStr, false)) {
                store.removeProperty(null);
            } else {
                String value = StringUtils.trimToEmpty(form.getProperty(null));

                Set<String> sources;
                // Empty text gives an empty set. A single line is split by stringToList, matching
                // the comma form shown by getUseValue. Multi-line text gives one entry per
                // trimmed, non-empty line. The LinkedHashSet keeps the order in which sources
                // first appear and drops repeats.
                if (value.isEmpty()) {
                    sources = ImmutableSet.of();

                } else if (!value.contains("\n") && !value.contains("\r")) {
                    sources = new LinkedHashSet<>();
                    NativeTypeConversion.stringToList(value, sources);

                } else {
                    sources = Sets.newLinkedHashSet(StringUtil.getTrimmedNonEmptyLines(value));
                }

                // The set is saved before validation, so invalid entries are still stored even
                // when process returns false.
                SimpleProperties.saveListSingleProperty(store, null, sources, true, false);

                // Every invalid source is collected so that the error lists them all: one per line
                // in the text message, and separated by <br> in the HTML message after each passes
                // through getClassicHtmlText.
                List<String> problems = new ArrayList<>();
                for (String source : sources) {
                    if (!ContentSecurityPolicy.isValidSource(source)) problems.add(source);
                }

                if (!problems.isEmpty()) {
                    mainErrorMessage = i18n.core("setting_server_http_csp_policy_sources_sources_invalid_message_prefix") + "\n"
                        + StringUtil.join(problems, '\n');
                    mainErrorMessageHtml = i18n.core("setting_server_http_csp_policy_sources_sources_invalid_message_prefix") + "<br>"
                        + StringUtil.join(problems.stream().map(HtmlUtil::getClassicHtmlText).iterator(), "<br>");

                    return false;
                }
            }

            return true;
        }

        @Override
        public final boolean modifyScope(Scope scope, GetProperty store) {
            // The superclass result is kept and returned, but the extra variables are set whatever
            // it is.
            boolean ret = super.modifyScope(scope, store);

            ContentSecurityPolicy.SourceType type = type();
            scope.setCurrent(ContentSecurityPolicy.SourceType.class, type);
            scope.setVariable("sourceTypeName", type.name().toLowerCase());
            scope.setVariable("builtinSources", type.getAlwaysAllowedSources());

            // The sources plugins add for this type, keyed by plugin name. The keys become
            // "plugins", and the map is wrapped so a template can read each plugin's sources by
            // name.
            Map<String,? extends Set<String>> plugin2sources = scope.getContext().getServer().getSettings().getContentSecurityPolicy().getPluginSources(type);
            scope.setVariable("plugins", plugin2sources.keySet());
            scope.setVariable("plugin2sources", new SourcesGetProperty(plugin2sources));

            return ret;
        }

        @Override
        public final String getDefaultValue(GetProperty store) {
            return getUseValue(super.getDefaultValue(store));
        }

        @Override
        public final String getCurrentValue(GetProperty store) {
            return getUseValue(super.getCurrentValue(store));
        }

        private final ContentSecurityPolicy.SourceType type() {
            // The cast holds because this editor is only built by this class's getEditor, with the
            // setting itself passed in.
            return ((ContentSecurityPolicySourcesSetting)setting).type;
        }
    }

    /**
     * A read-only GetProperty over the plugin map. Property names are plugin names and each value
     * is that plugin's sources.
     */
    private static final class SourcesGetProperty
        implements GetProperty
    {
        private final Map<String,? extends Set<String>> pluginName2sources;

        public SourcesGetProperty(Map<String,? extends Set<String>> plugin2sources) {
            pluginName2sources = plugin2sources;
        }

        @Override
        public String getProperty(String name) {
            // Joins the named plugin's sources with commas, so {"a", "b"} gives "a,b".
            return StringUtil.join(pluginName2sources.get(name), ",");
        }

        @Override
        public Set<String> getPropertyNames() {
            // An ImmutableMap's key set already cannot be changed, so only other maps get the
            // unmodifiable wrapper.
            if (pluginName2sources instanceof ImmutableMap)
                return pluginName2sources.keySet();

            return Collections.unmodifiableSet(pluginName2sources.keySet());
        }
    }

    private static final String PROP_NAME_SOURCE_TYPE = "source_type";

    private final ContentSecurityPolicy.SourceType type;

    public ContentSecurityPolicySourcesSetting(Configuration config) {
        super(config);

        // The source type must be configured. It is resolved to a SourceType constant here and
        // used by every editor this setting creates.
        type = getRequiredEnumPropertyValue(config, PROP_NAME_SOURCE_TYPE, ContentSecurityPolicy.SourceType.class);
    }

    @Override
    public final SettingEditor getEditor(SettingContainer container) {
        return new ContentSecurityPolicySourcesSetting.Editor(container, this);
    }

}
