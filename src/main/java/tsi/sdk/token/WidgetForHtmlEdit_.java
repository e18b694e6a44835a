/*
 * Renders widget tokens for the HTML edit view and maps their attributes to named settings. At
 * construction, TokenAttributeSettings reads the ordered "settings" list, the "requiredsettings"
 * set and, for each setting, the attribute names that may supply it. The settings lookups of the
 * WidgetForHtmlEdit interface are delegated to that object. modifyScope only records the renderer
 * name and the token's bracketed rapid selector text for the template.
 */
package tsi.sdk.token;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;
import com.bralatix.sdk.token.WidgetForHtmlEdit;
import com.bralatix.sdk.util.TextFormat;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class WidgetForHtmlEdit_ extends SDLTokenRenderer implements WidgetForHtmlEdit {

    /**
     * Immutable mapping from each setting name to the attribute names that can supply it, in order
     * of preference; "=n" stands for the next positional (unnamed) attribute.
     */
    protected final static class TokenAttributeSettings {

        /**
         * Example: settings "width, title" with width's attributes "=n, w" maps width to ["=n",
         * "w"], and maps title, which has no attributes list, to ["title"].
         */
        static final TokenAttributeSettings loadInstance(Configuration config) {
            Set<String> allFirst = new HashSet<>();
            Map<String, List<String>> settingName2attrNames = new LinkedHashMap<>();

            List<String> settingNames =
                    ImmutableList.<String>copyOf(SimpleProperties
                            .loadListSingleProperty(config, "settings"));
            Set<String> requiredSettingNames =
                    SimpleProperties.loadSet(config, "requiredsettings");

            for (String settingName : settingNames) {
                Configuration tokenAttrSettingNs = config.getNamespace(settingName);
                List<String> attributeNamesForSetting = SimpleProperties
                        .loadListSingleProperty(tokenAttrSettingNs, "attributes");

                if (attributeNamesForSetting.isEmpty()) {
                    attributeNamesForSetting = ImmutableList.of(settingName);
                } else {
                    String firstName = attributeNamesForSetting.getFirst();
                    // The first listed name is a setting's preferred attribute name, so no two
                    // settings may share it. "=n" is exempt because positions are only numbered at
                    // lookup time.
                    if (!"=n".equals(firstName) && !allFirst.add(firstName)) {
                        throw new ConfigurationException("'" + firstName
                                + "' is specified as the preferred attribute name"
                                + " for more than one setting.");
                    }
                    attributeNamesForSetting =
                            ImmutableList.copyOf(attributeNamesForSetting);
                }

                settingName2attrNames.put(settingName,
                        attributeNamesForSetting);
            }
            return new TokenAttributeSettings(settingNames,
                    ImmutableMap.copyOf(settingName2attrNames),
                    ImmutableSet.copyOf(requiredSettingNames));
        }
        
        private final List<String> settingNames;
        private final Map<String, List<String>> settingName2attrNames;
        private final Set<String> requiredSettingNames;

        private TokenAttributeSettings(List<String> settingNames,
                Map<String, List<String>> settingName2attrNames,
                Set<String> requiredSettingNames) {
            this.settingNames = settingNames;
            this.settingName2attrNames = settingName2attrNames;
            this.requiredSettingNames = requiredSettingNames;
        }

        /**
         * Walks the settings in configured order and takes, for each, the first attribute name
         * present; leftover attributes are then copied under their own names. Example:
         * {"=0":"300", "=1":"Hi"} with width ["=n"] and title ["=n"] gives width=300 and title=Hi,
         * because nextUnnamed advances after each positional match.
         */
        public final Map<String, String> getSettingsFromAttributes(
                Map<String, String> attributes) {
            Map<String, String> settings = new HashMap<>();
            int nextUnnamed = 0;
            Map<String, String> attributesWork =
                    new LinkedHashMap<>(attributes);//so we can consume them
            for (String tokenAttrSetting : settingNames) {
                boolean wasUnnamed = false;
                List<String> attrNames = settingName2attrNames
                        .get(tokenAttrSetting);

                for (String attrName : attrNames) {
                    if (attrName.equals("=n")) {
                        attrName = "=" + nextUnnamed;
                        wasUnnamed = true;
                    }
                    // Removing the matched attribute stops it from filling a second setting or
                    // being copied again as a leftover.
                    String value = attributesWork.remove(attrName);
                    if (value != null) {
                        settings.put(tokenAttrSetting, value);
                        if (wasUnnamed) {
                            nextUnnamed++;
                            wasUnnamed = false;
                        }
                        break;
                    }
                    // A positional miss leaves nextUnnamed unchanged, so the next setting tries
                    // the same position.
                    wasUnnamed = false;
                }
            }
            // Leftovers with null values are skipped; a leftover whose key equals a setting name
            // replaces any value already put for that setting.
            for (Map.Entry<String, String> e : attributesWork
                    .entrySet()) {
                String value = e.getValue();
                if (value != null) {
                    settings.put(e.getKey(), value);
                }
            }

            return settings;
        }

        public final Set<String> getRequiredSettingNames() {
            return requiredSettingNames;
        }

        /**
         * For an unknown setting the list is null, so the setting's own name is returned; a
         * positional preference yields "".
         */
        public final String getPreferredAttributeName(String settingName) {
            List<String> attributeNames =
                    settingName2attrNames.get(settingName);
            if (CollectionsUtil.isNullOrEmpty(attributeNames)) {
                return settingName;
            }
            String attrName = attributeNames.getFirst();
            if ("=n".equals(attrName)) {
                return "";
            }
            return attrName;
        }
    }

    protected final TokenAttributeSettings settings;

    /**
     * A blank or missing "sdl" property falls back to the built-in htmledit template name.
     */
    public WidgetForHtmlEdit_(Configuration config) {
        super(config,
                StringUtils.defaultIfBlank(config.getProperty("sdl"), "com.bralatix.sdl.token.htmledit"));
        settings = TokenAttributeSettings.loadInstance(config);
    }


    @Override public Map<String, String> getSettingsFromAttributes(Map<String, String> attrname2attrvalue) {
        return settings.getSettingsFromAttributes(attrname2attrvalue);
    }
   
    @Override public boolean isEmpty(Token token, TokenContext context) {
        return false;
    }



    @Override public boolean modifyScope(Token token, TokenContext tokenContext, Scope scope) {
        // "tokentype" receives this renderer's name from getName.
        scope.setVariable("tokentype", getName());

        String rs;
        // Only "rs" is set, in the form "[[ selector ]]", and the Resource is closed after the
        // variable is stored.
        try (Resource res = tokenContext.changeOutputTextFormat(TextFormat.TEXT_ONLY)) {
            rs = "[[ " + token.getRapidSelectorFormat(tokenContext) + " ]]";
            scope.setVariable("rs", rs);
        }
        return true;
    }

    @Override
    public Set<String> getRequiredSettingNames() {
        return settings.getRequiredSettingNames();
    }

    @Override
    public String getPreferredAttributeName(String settingName) {
        return settings.getPreferredAttributeName(settingName);
    }
}
