/*
 * Builds an admin page for editing one plugin's settings of a single setting type.
 * fromPluginConfig returns null when the plugin declares no settings for that type. Otherwise it
 * creates the page and calls setConfiguration, which passes the plugin configuration through
 * getEffectiveConfiguration together with a property source built here, then picks the view type.
 * That source answers container names, container types and class names for the page's type. For
 * user and project defaults it forwards settings, controls and collections lookups to the plugin's
 * own user or project namespace. Page URLs carry the plugin name as a parameter.
 */
package tsi.config;

import com.google.common.collect.ImmutableList;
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

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.settings.containers.JournalSettings;
import tsi.sdk.settings.containers.ProjectDefaults;
import tsi.sdk.settings.containers.ProjectSettings;
import tsi.sdk.settings.containers.TractionDotProperties;
import tsi.sdk.settings.containers.UserDefaults;
import tsi.sdk.settings.containers.UserSettings;

public final class PluginAdminPage extends AdminViewPage {

    private static final String PARAM_NAME_PLUGIN = "plugin";

    /**
     * Null is the signal that no page applies, so callers must check for it. For example, a "db"
     * type yields a page when either the journal or the db namespace has settings.
     */
    public static final PluginAdminPage fromPluginConfig(final PluginConfig pluginConfig, final SettingType settingType) {
        final Configuration config = pluginConfig.getPlugin().getConfiguration();
        if (!hasSettingsOfType(config, settingType)) {
            return null;
        }
        final PluginAdminPage page = new PluginAdminPage(settingType);
        page.setConfiguration(config);
        return page;
    }

    private static final boolean hasSettingsOfType(final Configuration config, final SettingType st) {
        return switch (st.getName()) {
            case "user" -> hasSettingsOfType(config, "user");
            case "project" -> hasSettingsOfType(config, "project");
            // Journal and db are edited on one page, so settings in either namespace are enough.
            case "journal", "db" -> (hasSettingsOfType(config, "journal")) || (hasSettingsOfType(config, "db"));
            case "server" -> hasSettingsOfType(config, "server");
            default -> false;
        };
    }

    private static final boolean hasSettingsOfType(final Configuration config, final String namespace) {
        // A missing, empty or whitespace-only "settings" value counts as having no settings of
        // that kind.
        return StringUtils.isNotBlank(config.getNamespace(namespace).getProperty("settings"));
    }

    /**
     * Journal, db and server share one server-style view. fromPluginConfig only builds pages whose
     * type name matched one of hasSettingsOfType's cases, because the default there is false.
     */
    private static final String getDefaultViewType(final SettingType st) {
        return switch (st.getName()) {
            case "journal", "db", "server" -> "pluginedit_server";
            case "user" -> "pluginedit_user";
            case "project" -> "pluginedit_project";
            default -> throw new ConfigurationException(
                    "Cannot handle setting type " + st.getName() + " in PluginConfigAdminPage.");
        };
    }

    private final SettingType settingType;

    /**
     * Null until setConfiguration has run. It is volatile so that a value set by one thread is
     * seen by threads that read it later through getViewType.
     */
    private volatile String viewType;

    private PluginAdminPage(final SettingType settingType) {
        super();
        this.settingType = settingType;
    }

    @Override
    public final void setConfiguration(final Configuration config) {
        // The property source is passed without being queried here. Its methods call
        // getConfiguration only when a property is asked for, so they see whatever configuration
        // the superclass stored.
        super.setConfiguration(getEffectiveConfiguration(config, getSettingContainerProperties()));
        viewType = getDefaultViewType(settingType);
    }

    @Override
    public final SettingType getMasterSettingType() {
        return settingType;
    }

    private final GetProperty getSettingContainerProperties() {
        return new GetProperty() {

            /**
             * @see com.bralatix.sdk.props.GetProperty#getProperty(java.lang.String)
             */
            @Override
            public final String getProperty(final String name) {
                // Dispatches on the page's fixed setting type. A null type name or an unknown one
                // answers null for every property.
                return switch (getMasterSettingType().getName()) {
                    case "user" -> getPropertyForUserSettingType(name);
                    case "project" -> getPropertyForProjectSettingType(name);
                    case "journal", "db" -> getPropertyForJournalSettingType(name);
                    case "server" -> getPropertyForServerSettingType(name);
                    case null, default -> null;
                };
            }

            /**
             * @see com.bralatix.sdk.props.GetProperty#getPropertyNames()
             */
            @Override
            public final String[] getPropertyNames() {
                // No names are listed, so this source can only answer lookups by exact name.
                return new String[] {};
            }

        };
    }

    /**
     * Describes two containers: the user container and the user-defaults container. Any name not
     * matched below gives null.
     */
    private final String getPropertyForUserSettingType(final String name) {
        if ("setting_containers".equals(name)) {
            // Joined with a comma, this gives "user" followed by the user-defaults container name.
            return StringUtil.join(ImmutableList.of("user", SettingFactory.CONTAINER_NAME_USER_DEFAULTS), ',');
        } else if (SimplePropertyNameMapper.ns("user", "type").equals(name)
                || SimplePropertyNameMapper.ns(SettingFactory.CONTAINER_NAME_USER_DEFAULTS, "type").equals(name)) {
            return "user";
        } else if (SimplePropertyNameMapper.ns("user", "class").equals(name)) {
            return UserSettings.class.getName();
        } else if (SimplePropertyNameMapper.ns(SettingFactory.CONTAINER_NAME_USER_DEFAULTS, "class").equals(name)) {
            return UserDefaults.class.getName();
        } else if (SimplePropertyNameMapper.ns(SettingFactory.CONTAINER_NAME_USER_DEFAULTS, "settings").equals(name)) {
            // The defaults container has no entries of its own. Asking for its "settings" returns
            // the value of the plugin's "user" namespace "settings" property, and the controls and
            // collections lookups below do the same.
            return getConfiguration().getProperty(SimplePropertyNameMapper.ns("user", "settings"));
        } else if (SimplePropertyNameMapper.ns(SettingFactory.CONTAINER_NAME_USER_DEFAULTS, "controls").equals(name)) {
            return getConfiguration().getProperty(SimplePropertyNameMapper.ns("user", "controls"));
        } else if (SimplePropertyNameMapper.ns(SettingFactory.CONTAINER_NAME_USER_DEFAULTS, "collections").equals(name)) {
            return getConfiguration().getProperty(SimplePropertyNameMapper.ns("user", "collections"));
        }
        return null;
    }

    /**
     * Same shape as the user case, with one difference: only the project container gets a "type"
     * answer. A type lookup on the project-defaults container falls through to null.
     */
    private final String getPropertyForProjectSettingType(final String name) {
        if ("setting_containers".equals(name)) {
            return StringUtil.join(ImmutableList.of("project", SettingFactory.CONTAINER_NAME_PROJECT_DEFAULTS), ',');
        } else if (SimplePropertyNameMapper.ns("project", "type").equals(name)) {
            return "project";
        } else if (SimplePropertyNameMapper.ns("project", "class").equals(name)) {
            return ProjectSettings.class.getName();
        } else if (SimplePropertyNameMapper.ns(SettingFactory.CONTAINER_NAME_PROJECT_DEFAULTS, "class").equals(name)) {
            return ProjectDefaults.class.getName();
        } else if (SimplePropertyNameMapper.ns(SettingFactory.CONTAINER_NAME_PROJECT_DEFAULTS, "settings").equals(name)) {
            return getConfiguration().getProperty(SimplePropertyNameMapper.ns("project", "settings"));
        } else if (SimplePropertyNameMapper.ns(SettingFactory.CONTAINER_NAME_PROJECT_DEFAULTS, "controls").equals(name)) {
            return getConfiguration().getProperty(SimplePropertyNameMapper.ns("project", "controls"));
        } else if (SimplePropertyNameMapper.ns(SettingFactory.CONTAINER_NAME_PROJECT_DEFAULTS, "collections").equals(name)) {
            return getConfiguration().getProperty(SimplePropertyNameMapper.ns("project", "collections"));
        }
        return null;
    }

    /**
     * Journal and db are described as two containers that both report type "journal" and the
     * JournalSettings class. No settings, controls or collections are forwarded for them.
     */
    private final String getPropertyForJournalSettingType(final String name) {
        if ("setting_containers".equals(name)) {
            return StringUtil.join(ImmutableList.of("journal", "db"), ',');
        } else if (SimplePropertyNameMapper.ns("journal", "type").equals(name)
                || SimplePropertyNameMapper.ns("db", "type").equals(name)) {
            return "journal";
        } else if (SimplePropertyNameMapper.ns("journal", "class").equals(name)
                || SimplePropertyNameMapper.ns("db", "class").equals(name)) {
            return JournalSettings.class.getName();
        } else {
            return null;
        }
    }

    /**
     * A single server container, so the container list is just the one name with no comma.
     */
    private final String getPropertyForServerSettingType(final String name) {
        if ("setting_containers".equals(name)) {
            return "server";
        } else if (SimplePropertyNameMapper.ns("server", "type").equals(name)) {
            return "server";
        } else if (SimplePropertyNameMapper.ns("server", "class").equals(name)) {
            return TractionDotProperties.class.getName();
        } else {
            return null;
        }
    }

    @Override
    public final String getLocationDisplayName() {
        // The title is looked up by the "pluginedit_html_title" key, with the plugin
        // configuration's name as its only argument.
        return i18n.core("pluginedit_html_title", new String[] {getConfiguration().getName()});
    }

    @Override
    protected final String getViewType() {
        return viewType;
    }

    @Override
    public final String getWindowName(final Context context) {
        // The empty string is returned for every context.
        return "";
    }

    @Override
    public final String getWindowFeatures(final Context context) {
        // A scrollable, resizable popup with the menu, location, status, toolbar and directory
        // bars turned off.
        return "scrollbars=yes, " +
                "titlebar=no, " +
                "resizable=yes, " +
                "alwaysRaised=yes, " +
                "menubar=no, " +
                "location=no, " +
                "status=no, " +
                "toolbar=no, " +
                "directories=no";
    }

    @Override
    public final int getWindowWidth(final Context context) {
        return 605;
    }

    @Override
    public final int getWindowHeight(final Context context) {
        return 730;
    }

    @Override
    protected TractionUrlGenerator getBaseUrlGenerator(final Context context, final TractionUrlGenerator urlgen) {
        // Works on a copy of the URL produced for this context, sets the "plugin" parameter on
        // that copy, and returns the copy's generator. Every link built from the result then names
        // this plugin.
        final TractionUrl modified = urlgen.getUrl(context).copy();
        modified.setParameter(PARAM_NAME_PLUGIN, getConfiguration().getName());
        return modified.getUrlGenerator();
    }

}
