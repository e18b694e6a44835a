/*
 * Builds the admin settings page for one plugin and one setting type. fromPluginConfig first
 * checks that the plugin configuration has a non-blank "settings" value in the namespace for that
 * type, and returns null if it does not. When settings exist, it wraps the plugin configuration in
 * SettingContainerGetProperty, which answers a fixed set of container property names for that
 * type. It then passes both to AdminViewPage.getEffectiveConfiguration to get the page
 * configuration. The page picks its view type from the setting type and adds the plugin name to
 * the URLs it builds.
 */
package tsi.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.util.StringUtil;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.settings.containers.JournalSettings;
import tsi.sdk.settings.containers.ProjectDefaults;
import tsi.sdk.settings.containers.ProjectSettings;
import tsi.sdk.settings.containers.TractionDotProperties;
import tsi.sdk.settings.containers.UserDefaults;
import tsi.sdk.settings.containers.UserSettings;

/**
 * The constructor is private, so instances come only from fromPluginConfig, after its settings
 * check has passed.
 */
public final class PluginAdminPage extends AdminViewPage {

    /**
     * Request parameter that getBaseUrlGenerator sets to the page configuration's name.
     */
    private static final String PARAM_NAME_PLUGIN = "plugin";

    /**
     * Describes the setting containers for one setting type on top of the plugin configuration.
     * Most values are constants or class names. Only the defaults container's settings, controls
     * and collections for "user" and "project" are read back from the base configuration, under
     * the plain "user" or "project" namespace. getPropertyNames and getProperty switch on the same
     * type name, so each name in a set needs a matching branch in the getter for that type.
     */
    private static final class SettingContainerGetProperty implements GetProperty {

        /**
         * Eight names: the container list, type and class for both "user" and the user defaults
         * container, and settings, controls and collections for the defaults container only.
         */
        private static final Set<String> getPropertyNamesForUserSettingType() {
            return
                    ImmutableSet.of("setting_containers",
                            SimplePropertyNameMapper.ns("user", "type"),
                            SimplePropertyNameMapper.ns(SettingFactory_.CONTAINER_NAME_USER_DEFAULTS, "type"),
                            SimplePropertyNameMapper.ns("user", "class"),
                            SimplePropertyNameMapper.ns(SettingFactory_.CONTAINER_NAME_USER_DEFAULTS, "class"),
                            SimplePropertyNameMapper.ns(SettingFactory_.CONTAINER_NAME_USER_DEFAULTS, "settings"),
                            SimplePropertyNameMapper.ns(SettingFactory_.CONTAINER_NAME_USER_DEFAULTS, "controls"),
                            SimplePropertyNameMapper.ns(SettingFactory_.CONTAINER_NAME_USER_DEFAULTS, "collections"));
        }

        /**
         * Seven names; unlike the user set, the project defaults container has no type entry, here
         * or in getPropertyForProjectSettingType.
         */
        private static final Set<String> getPropertyNamesForProjectSettingType() {
            return
                    ImmutableSet.of("setting_containers",
                            SimplePropertyNameMapper.ns("project", "type"),
                            SimplePropertyNameMapper.ns("project", "class"),
                            SimplePropertyNameMapper.ns(SettingFactory_.CONTAINER_NAME_PROJECT_DEFAULTS, "class"),
                            SimplePropertyNameMapper.ns(SettingFactory_.CONTAINER_NAME_PROJECT_DEFAULTS, "settings"),
                            SimplePropertyNameMapper.ns(SettingFactory_.CONTAINER_NAME_PROJECT_DEFAULTS, "controls"),
                            SimplePropertyNameMapper.ns(SettingFactory_.CONTAINER_NAME_PROJECT_DEFAULTS, "collections"));
        }

        /**
         * Both "journal" and "db" report the journal type and the journal settings class.
         */
        private static final Set<String> getPropertyNamesForJournalSettingType() {
            return
                    ImmutableSet.of("setting_containers",
                            SimplePropertyNameMapper.ns("journal", "type"),
                            SimplePropertyNameMapper.ns("db", "type"),
                            SimplePropertyNameMapper.ns("journal", "class"),
                            SimplePropertyNameMapper.ns("db", "class"));
        }

        /**
         * Three names: the container list and the server container's type and class.
         */
        private static final Set<String> getPropertyNamesForServerSettingType() {
            return
                    ImmutableSet.of("setting_containers",
                            SimplePropertyNameMapper.ns("server", "type"),
                            SimplePropertyNameMapper.ns("server", "class"));
        }

        /**
         * Plugin configuration from which the defaults container's settings, controls and
         * collections are read.
         */
        private final Configuration baseConfig;
        /**
         * Value of SettingType.getName(); it selects the name set and the getter, and "journal"
         * and "db" share both.
         */
        private final String settingTypeName;

        private SettingContainerGetProperty(Configuration baseConfig, String settingTypeName) {
            this.baseConfig = baseConfig;
            this.settingTypeName = settingTypeName;
        }

        @Override
        public final String getProperty(String name) {
            final String value;
            // The case null label lets a null type name reach the default branch instead of
            // throwing, and both null and unknown names give null for every property.
            switch (this.settingTypeName) {
                case "user":
                    value = getPropertyForUserSettingType(name);
                    break;
                case "project":
                    value = getPropertyForProjectSettingType(name);
                    break;
                case "journal":
                case "db":
                    value = getPropertyForJournalSettingType(name);
                    break;
                case "server":
                    value = getPropertyForServerSettingType(name);
                    break;
                case null, default:
                    value = null;
                    break;
            }
            return value;
        }

        @Override
        public final Set<String> getPropertyNames() {
            final Set<String> names;
            // Same dispatch as getProperty; a null or unknown type gives an empty set, so no
            // container names are reported.
            switch (this.settingTypeName) {
                case "user":
                    names = getPropertyNamesForUserSettingType();
                    break;
                case "project":
                    names = getPropertyNamesForProjectSettingType();
                    break;
                case "journal":
                case "db":
                    names = getPropertyNamesForJournalSettingType();
                    break;
                case "server":
                    names = getPropertyNamesForServerSettingType();
                    break;
                case null, default:
                    names = ImmutableSet.of();
                    break;
            }
            return names;
        }

        private final String getPropertyForUserSettingType(String name) {
            final String value;
            if("setting_containers".equals(name)) {
                // The container list is "user" followed by the user defaults container name,
                // joined with a comma.
                value = StringUtil.join(ImmutableList.of("user", SettingFactory_.CONTAINER_NAME_USER_DEFAULTS), ',');
            }
            else if(SimplePropertyNameMapper.ns("user", "type").equals(name) ||
                    SimplePropertyNameMapper.ns(SettingFactory_.CONTAINER_NAME_USER_DEFAULTS, "type").equals(name)) {
                // Both containers report type "user".
                value = "user";
            }
            else if(SimplePropertyNameMapper.ns("user", "class").equals(name)) {
                value = UserSettings.class.getName();
            }
            else if(SimplePropertyNameMapper.ns(SettingFactory_.CONTAINER_NAME_USER_DEFAULTS, "class").equals(name)) {
                value = UserDefaults.class.getName();
            }
            else if(SimplePropertyNameMapper.ns(SettingFactory_.CONTAINER_NAME_USER_DEFAULTS, "settings").equals(name)) {
                // Each of these three defaults entries is read from the same key under the "user"
                // namespace of the base configuration.
                value = baseConfig.getProperty(SimplePropertyNameMapper.ns("user", "settings"));
            }
            else if(SimplePropertyNameMapper.ns(SettingFactory_.CONTAINER_NAME_USER_DEFAULTS, "controls").equals(name)) {
                value = baseConfig.getProperty(SimplePropertyNameMapper.ns("user", "controls"));
            }
            else if(SimplePropertyNameMapper.ns(SettingFactory_.CONTAINER_NAME_USER_DEFAULTS, "collections").equals(name)) {
                value = baseConfig.getProperty(SimplePropertyNameMapper.ns("user", "collections"));
            }
            else {
                // Any other name, including null, gives null, because each equals check is made on
                // the constant side.
                value = null;
            }
            return value;
        }

        private final String getPropertyForProjectSettingType(String name) {
            final String value;
            if("setting_containers".equals(name)) {
                // The container list is "project" followed by the project defaults container name.
                value = StringUtil.join(ImmutableList.of("project", SettingFactory_.CONTAINER_NAME_PROJECT_DEFAULTS), ',');
            }
            else if(SimplePropertyNameMapper.ns("project", "type").equals(name)) {
                value = "project";
            }
            else if(SimplePropertyNameMapper.ns("project", "class").equals(name)) {
                value = ProjectSettings.class.getName();
            }
            else if(SimplePropertyNameMapper.ns(SettingFactory_.CONTAINER_NAME_PROJECT_DEFAULTS, "class").equals(name)) {
                value = ProjectDefaults.class.getName();
            }
            else if(SimplePropertyNameMapper.ns(SettingFactory_.CONTAINER_NAME_PROJECT_DEFAULTS, "settings").equals(name)) {
                // As in the user case, the defaults settings, controls and collections come from
                // the matching keys under the "project" namespace.
                value = baseConfig.getProperty(SimplePropertyNameMapper.ns("project", "settings"));
            }
            else if(SimplePropertyNameMapper.ns(SettingFactory_.CONTAINER_NAME_PROJECT_DEFAULTS, "controls").equals(name)) {
                value = baseConfig.getProperty(SimplePropertyNameMapper.ns("project", "controls"));
            }
            else if(SimplePropertyNameMapper.ns(SettingFactory_.CONTAINER_NAME_PROJECT_DEFAULTS, "collections").equals(name)) {
                value = baseConfig.getProperty(SimplePropertyNameMapper.ns("project", "collections"));
            }
            else {
                value = null;
            }
            return value;
        }

        private final String getPropertyForJournalSettingType(String name) {
            final String value;
            if("setting_containers".equals(name)) {
                // Lists both namespaces as containers, each with the journal settings class.
                value = StringUtil.join(ImmutableList.of("journal", "db"), ',');
            }
            else if(SimplePropertyNameMapper.ns("journal", "type").equals(name) ||
                    SimplePropertyNameMapper.ns("db", "type").equals(name)) {
                // Either namespace reports type "journal", so a "db" container is described the
                // same way as a journal container.
                value = "journal";
            }
            else if(SimplePropertyNameMapper.ns("journal", "class").equals(name) ||
                    SimplePropertyNameMapper.ns("db", "class").equals(name)) {
                value = JournalSettings.class.getName();
            }
            else {
                value = null;
            }
            return value;
        }

        private final String getPropertyForServerSettingType(String name) {
            final String value;
            if("setting_containers".equals(name)) {
                // With a single container, the list is just "server", with no separator.
                value = "server";
            }
            else if(SimplePropertyNameMapper.ns("server", "type").equals(name)) {
                value = "server";
            }
            else if(SimplePropertyNameMapper.ns("server", "class").equals(name)) {
                value = TractionDotProperties.class.getName();
            }
            else {
                value = null;
            }
            return value;
        }
    }

    /**
     * Returns null when the plugin has no settings for the type, so callers must handle a missing
     * page. The plugin configuration is both the source for the wrapper's defaults values and the
     * base passed to getEffectiveConfiguration. Example: type "user" with a blank user settings
     * value gives null; with a non-blank value, the page gets view type pluginedit_user.
     */
    public static final PluginAdminPage fromPluginConfig(PluginConfig pluginConfig, SettingType settingType) {
        final Configuration pluginConfiguration = pluginConfig.getPlugin().getConfiguration();
        final PluginAdminPage viewPage;
        if(hasSettingsOfType(pluginConfiguration, settingType)) {
            final SettingContainerGetProperty pluginSettingsProperties =
                    new SettingContainerGetProperty(pluginConfiguration, settingType.getName());
            final Configuration pluginSettingsConfiguration =
                    AdminViewPage.getEffectiveConfiguration(pluginConfiguration, pluginSettingsProperties);
            viewPage = new PluginAdminPage(pluginSettingsConfiguration, settingType);
        }
        else {
            viewPage = null;
        }
        return viewPage;
    }

    /**
     * Maps a setting type to the namespaces whose "settings" key is checked. For "journal" and
     * "db", a value in either namespace is enough. Unknown names give false, so
     * getDefaultViewType's exception is never reached through fromPluginConfig.
     */
    private static final boolean hasSettingsOfType(Configuration config, SettingType settingType) {
        final boolean hasSettings;
        switch(settingType.getName()) {
        case "user":
            hasSettings = hasSettingsOfType(config, "user");
            break;

        case "project":
            hasSettings = hasSettingsOfType(config, "project");
            break;

        case "journal":
        case "db":
            hasSettings = hasSettingsOfType(config, "journal") || hasSettingsOfType(config, "db");
            break;

        case "server":
            hasSettings = hasSettingsOfType(config, "server");
            break;

        default:
            hasSettings = false;
        }
        return hasSettings;
    }

    /**
     * Reads "settings" inside the namespace; a whitespace-only value such as "  " counts as
     * absent.
     */
    private static final boolean hasSettingsOfType(Configuration config, final String namespace) {
        final Configuration nsConfig = config.getNamespace(namespace);
        final String settingsPath = nsConfig.getProperty("settings");
        final boolean hasSettings = StringUtils.isNotBlank(settingsPath);
        return hasSettings;
    }

    /**
     * The journal, db and server types share the server edit view, while user and project each
     * have their own. Any other name throws ConfigurationException out of the constructor.
     */
    private static final String getDefaultViewType(SettingType settingType) {
        final String viewType;
        switch(settingType.getName()) {
        case "journal":
        case "db":
        case "server":
            viewType = "pluginedit_server";
            break;

        case "user":
            viewType = "pluginedit_user";
            break;

        case "project":
            viewType = "pluginedit_project";
            break;

        default:
            throw new ConfigurationException(
                "Cannot handle setting type " + settingType.getName() + " in PluginConfigAdminPage.");
        }
        return viewType;
    }

    private final SettingType settingType;

    /**
     * Fixed at construction from the setting type and returned by getViewType.
     */
    private final String viewType;

    private PluginAdminPage(Configuration config, SettingType settingType) {
        super(config);
        this.settingType = settingType;
        viewType = getDefaultViewType(this.settingType);
    }

    @Override
    public final String getLocationDisplayName() {
        // The title is the localized "pluginedit_html_title" message, with the page
        // configuration's name as its only argument.
        return i18n.core("pluginedit_html_title", new String[] { getConfiguration().getName() });
    }

    @Override
    protected final String getViewType() {
        return this.viewType;
    }

    @Override
    public final SettingType getMasterSettingType() {
        return this.settingType;
    }

    @Override
    public final String getWindowName(Context context) {
        return "";
    }

    @Override
    public final String getWindowFeatures(Context context) {
        // Popup features: scrollbars and resizing are on; title bar, menubar, location, status,
        // toolbar and directories are off.
        return "scrollbars=yes, titlebar=no, resizable=yes, alwaysRaised=yes, menubar=no,"
          + " location=no, status=no, toolbar=no, directories=no";
    }

    @Override
    public final int getWindowWidth(Context context) {
        return 605;
    }

    @Override
    public final int getWindowHeight(Context context) {
        return 730;
    }

    @Override
    protected TractionUrlGenerator getBaseUrlGenerator(Context context, TractionUrlGenerator urlgen) {
        // Calls copy() on the URL from the given generator, sets the plugin parameter on that
        // copy, and returns the copy's generator, so links built from it carry the plugin name.
        final TractionUrl modified = urlgen.getUrl(context).copy();
        modified.setParameter(PARAM_NAME_PLUGIN, getConfiguration().getName());
        return modified.getUrlGenerator();
    }
}
