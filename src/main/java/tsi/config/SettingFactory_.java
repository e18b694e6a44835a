/*
 * Builds the registry of setting types by loading every configuration in the setting types
 * directory into a name-keyed map. It then asks each enabled plugin for an admin page for the
 * user, project, journal and server types, and records each page both in per-plugin-name maps and
 * in a tracker. Loading runs inside the constructor while a chained bootstrap configuration
 * reports this instance as the setting factory. Container properties handed out through the
 * tracker find their page again through the same maps, by alias and plugin name. Editors and
 * containers are created reflectively from their configurations, and a configuration failure
 * yields null after logging.
 */
package tsi.config;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingContainerProperties;
import com.bralatix.sdk.settings.SettingContainerPropertiesProvider;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.settings.SettingFactory;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import tsi.sdk.settings.AdminPageTracker;

/**
 * Our implementation of {@link SettingFactory}.  It loads the {@linkplain #getSettingTypes Setting
 * Types} from the configuration directory and registers the admin pages contributed by enabled
 * plugins for the user, project, journal and server setting types.  It also loads
 * {@link SettingEditor} and {@link SettingContainer} instances from their configurations.
 *
 * @see ConfiguredObjectLoadingService
 * @see SettingType_
 */
public final class SettingFactory_ extends AbstractConfiguredElementFactory implements SettingFactory {
    ///////////////////////////////////////////////////////////////////////////
    // Names and properties used throughout the load process
    ///////////////////////////////////////////////////////////////////////////

    public static final String
    DEFAULTS_NAMESPACE = "defaults";

    /**
     * Relative root of all setting subdirectories; the types, props, controls and collections
     * directories each sit one level under it.
     */
    private static final String SETTINGS_DIR = "settings";

    /**
     * With a "/" separator this is "settings/types"; getSettingTypesDirectoryPath resolves it
     * against the configuration directory.
     */
    private static final String TYPES_DIR = SETTINGS_DIR+ File.separator+"types";

    /** File directory where setting properties files are located. */
    /* package */static final String PROPS_DIR = SETTINGS_DIR+ File.separator+"props";
    /* package */static final String CONTROLS_DIR = SETTINGS_DIR+ File.separator+"controls";
    /* package */static final String COLLECTIONS_DIR = SETTINGS_DIR+ File.separator+"collections";

    /**
     * Example: for "/opt/app/conf" on a system using "/", this returns
     * "/opt/app/conf/settings/types".
     */
    private static final String getSettingTypesDirectoryPath(
        final String configurationDirectoryPath
    ) {
        return configurationDirectoryPath+ File.separator+SettingFactory_.TYPES_DIR;
    }

    /**
     * Unlike the types path, this one is relative and always starts at "config" rather than at the
     * factory's configuration directory; for "user" with "/" it yields
     * "config/settings/props/user".
     */
    public static final String getSettingsDirectoryPath(
        final String type ///< [name] of the [SettingType] to use
    ) {
        return "config"+ File.separator+SettingFactory_.PROPS_DIR+ File.separator+type;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Well-known SettingContainer names, and helper method to find the
    // "right" ones to use.
    ///////////////////////////////////////////////////////////////////////////

    public static final String CONTAINER_NAME_SERVER = "server";
    public static final String CONTAINER_NAME_JOURNAL = "journal";
    public static final String CONTAINER_NAME_DB = "db";
    public static final String CONTAINER_NAME_USER = "user";
    /**
     * Built by SimplePropertyNameMapper.ns, so its exact text depends on that mapper;
     * getPluginAdminPage compares against the literals "user_defaults" and "project_defaults"
     * rather than against these constants.
     */
    public static final String CONTAINER_NAME_USER_DEFAULTS = SimplePropertyNameMapper.ns(CONTAINER_NAME_USER, DEFAULTS_NAMESPACE);
    public static final String CONTAINER_NAME_PROJECT = "project";
    public static final String CONTAINER_NAME_PROJECT_DEFAULTS = SimplePropertyNameMapper.ns(CONTAINER_NAME_PROJECT, DEFAULTS_NAMESPACE);

    /**
     * Uses the setting factory of the bootstrap configuration when getInstanceIfReady returns one,
     * and otherwise falls back to the server configuration's factory.
     */
    public static final SettingFactory
    getSettingTypeProvider() {
        final BootstrapConfiguration boot= BootstrapConfiguration.getInstanceIfReady();
        if (boot == null)
            return ServerConfiguration.getInstance().getSettingFactory();
        else
            return boot.getSettingFactory();
    }

    public static final SettingFactory_
    createInstance(
        final String configDirectoryPath
    ) {
        return new SettingFactory_(configDirectoryPath);
    }

    /**
     * Container properties for plugin admin pages; the provider below passes the containing
     * configuration name as the third constructor argument.
     */
    private class PluginAdminPageSettingContainerProperties extends SettingContainerProperties<AdminViewPage> {
        private PluginAdminPageSettingContainerProperties(
            final String alias,
            final GetProperty containerProperties,
            final String handlerName
        ) {
            super(alias, containerProperties, handlerName);
        }

        @Override
        public final AdminViewPage
        getContainingPage() {
            // Looks up the page by container alias and containing configuration name; null means
            // no enabled plugin registered a page under that name for the alias group.
            return SettingFactory_.this.getPluginAdminPage(getAlias(), getContainingConfigurationName());
        }
    }

    /**
     * Each call to getContainerProperties builds a fresh properties object, and the container name
     * becomes the alias that getPluginAdminPage later switches on.
     */
    private final SettingContainerPropertiesProvider<AdminViewPage>
    getSettingContainerPropertiesProvider() {
        return new SettingContainerPropertiesProvider<AdminViewPage>() {
            @Override
            public SettingContainerProperties<AdminViewPage>
            getContainerProperties(
                final String containerName,
                final GetProperty containerProperties,
                final String containingConfigurationName
            ) {
                return
                new PluginAdminPageSettingContainerProperties(
                    containerName,
                    containerProperties,
                    containingConfigurationName
                );
            }
        };
    }

    /**
     * Filled by the loader in initImpl and read by getSettingType and getSettingTypes; it stays as
     * loaded during construction.
     */
    private final Map<String, SettingType>
    name2settingtype= new HashMap<String, SettingType>();

    /** Tracks the plugin admin pages together with the provider of their container properties. */
    private final AdminPageTracker<AdminViewPage>
    pluginAdminPageTracker= AdminPageTracker.createInstance();

    ///////////////////////////////////////////////////////////////////////////
    // Internals.
    ///////////////////////////////////////////////////////////////////////////

    public SettingFactory_(
        final String configDirectoryPath
    ) {
        super(configDirectoryPath);

        // Chain a bootstrap configuration which returns this factory while the setting types and
        // the plugin admin pages are loaded.
        try (
            final Resource resource= BootstrapConfiguration_.chain(this::getChainedBootstrapConfiguration)
        ) {
            // initImpl runs inside the try so the chained configuration is in place for the whole
            // load, and the resource is closed as soon as initImpl returns or throws; while
            // chained, its getSettingFactory returns this instance even though the constructor has
            // not yet returned.
            initImpl();
        }
    }

    /**
     * Order matters: the type map must be filled first, because the plugin loop looks up the four
     * main types by name in it. Disabled plugins contribute nothing, and each enabled one is
     * offered every main type in turn.
     */
    private final void
    initImpl() {

        // Create the setting types from the files within the setting types directory.
        initLoader().createConfiguredObjects(
            getSettingTypesDirectoryPath(configDirectoryPath),
            SettingType.class,
            null,
            name2settingtype
        );

        // One provider instance is created and shared by every page added to the tracker.
        final SettingContainerPropertiesProvider<AdminViewPage>
        containerPropertiesProvider= getSettingContainerPropertiesProvider();

        // Add the admin pages of the enabled plugins to the main setting types.
        for (final PluginConfig pluginConfig : ConfigurationUtils.getPluginConfigs()) {
            if (pluginConfig.isEnabled() == false)
                continue;

            for (final SettingType settingType : getMainSettingTypes()) {
                // A null page means this plugin contributes no admin page for this setting type,
                // so nothing is stored for that pair.
                final AdminViewPage adminPage= PluginAdminPage.fromPluginConfig(pluginConfig, settingType);
                if (adminPage != null) {
                    addPluginAdminPage(settingType, adminPage);
                    this.pluginAdminPageTracker.addPage(adminPage, containerPropertiesProvider);
                }
            }
        }
    }

    /**
     * Guava's ImmutableList.of rejects null elements, so the user, project, journal and server
     * types must all have been loaded, or this throws NullPointerException.
     */
    private final Iterable<SettingType>
    getMainSettingTypes() {
        return ImmutableList.of(
            getUserSettingType(),
            getProjectSettingType(),
            getJournalSettingType(),
            getServerSettingType()
        );
    }

    /**
     * Only getSettingFactory is overridden, returning this factory; the current configuration is
     * handed to the wrapper for everything else.
     */
    private final BootstrapConfiguration_
    getChainedBootstrapConfiguration(
        final BootstrapConfiguration_ current
    ) {
        return
        new StaticForwardingBootstrapConfiguration(current) {
            @Override
            public final SettingFactory_
            getSettingFactory() {
                return SettingFactory_.this;
            }
        };
    }

    /**
     * Admin pages keyed by plugin configuration name. Journal and server pages share the server
     * map, so when a plugin supplies both, the server page replaces the journal one, because the
     * server type is offered last.
     */
    private final Map<String, AdminViewPage>
    pluginName2userAdminPage= new HashMap<String, AdminViewPage>(),
    pluginName2projectAdminPage= new HashMap<String, AdminViewPage>(),
    pluginName2serverAdminPage= new HashMap<String, AdminViewPage>();

    /**
     * The alias picks the map: "user" and "user_defaults" read the user map, "project" and
     * "project_defaults" the project map, and "db", "journal" and "server" the server map. For
     * example, alias "db" with plugin "foo" returns the page stored for "foo" by the server or
     * journal type. Any other alias gives null.
     */
    private final AdminViewPage
    getPluginAdminPage(
        final String alias,
        final String pluginName
    ) {
        if ("user".equals(alias) || "user_defaults".equals(alias))
            return this.pluginName2userAdminPage.get(pluginName);
        if ("project".equals(alias) || "project_defaults".equals(alias))
            return this.pluginName2projectAdminPage.get(pluginName);
        if ("db".equals(alias)   // CONTAINER_NAME_DB
        ||   "journal".equals(alias)   // CONTAINER_NAME_JOURNAL
        ||   "server".equals(alias)   // CONTAINER_NAME_SERVER
        ) {
            return this.pluginName2serverAdminPage.get(pluginName);
        }
        return null;
    }

    /**
     * Stores the page under its configuration name in the map chosen by the type's name. A type
     * with another name stores nothing, and a second page with the same name in one map replaces
     * the first.
     */
    private final void
    addPluginAdminPage(
        final SettingType type,
        final AdminViewPage page
    ) {
        final String typeName= type.getName();
        if ("user".equals(typeName))
            this.pluginName2userAdminPage.put(page.getConfiguration().getName(), page);
        if ("project".equals(typeName))
            this.pluginName2projectAdminPage.put(page.getConfiguration().getName(), page);
        if ("server".equals(typeName)
        || "journal".equals(typeName)
        ) {
            this.pluginName2serverAdminPage.put(page.getConfiguration().getName(), page);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // SettingFactory
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public SettingEditor
    loadEditor(
        final SettingContainer container, ///< the [SettingContainer] to modify,
        final Setting setting ///< the [Setting] to modify
    ) {
        try {
            final Configuration
                config= setting.getConfiguration();

            // The class is resolved from the setting's own configuration using the key "editor",
            // as a SettingEditor subtype.
            final Class<? extends SettingEditor>
                editorClass= ObjectLoadingUtil.loadClass(
                    config, SettingEditor.class, null,
                    "editor"
                );

            // The editor class needs a constructor taking exactly (SettingContainer, Setting), and
            // the same container and setting are then passed to it.
            final Constructor<? extends SettingEditor>
                constructor= ObjectLoadingUtil.getConstructor(
                    config,
                    editorClass,
                    new Class[]{SettingContainer.class, Setting.class}
                );

            return ObjectLoadingUtil.create(config, constructor, container, setting);
        }
        catch (final ConfigurationException exc) {
            // Only ConfigurationException is caught; it is logged as a warning and null is
            // returned, so callers must handle a missing editor. Other runtime exceptions
            // propagate.
            Debug.logWarning(Debug.setup, exc, "Failed to load a SettingEditor for "+container+":"+setting);
        }

        return null;
    }

    public final SettingContainer
    loadContainer(
        final Context context, ///< the [Context] passed to the created [SettingContainer]
        final Configuration config,
        final String configName
    ) {
        // The container's configuration is the configName namespace of config, renamed to
        // configName, and the class lookup and constructor both use this namespaced view rather
        // than config itself.
        final Configuration
            containerConfig=
            config.
            getNamespace(configName).
            withNewName(configName);

        try {
            // The container class needs a (Context, Configuration) constructor, which receives the
            // caller's context and the namespaced configuration.
            return ObjectLoadingUtil.create(
                containerConfig,
                ObjectLoadingUtil.getConstructor(
                    containerConfig,
                    ObjectLoadingUtil.loadClass(containerConfig, SettingContainer.class),
                    new Class[]{Context.class, Configuration.class}
                ),
                context, containerConfig
            );
        }
        catch (final ConfigurationException exc) {
            // Unlike editor failures, these are logged at error level; null is then returned.
            Debug.logError(exc, "Failed to load a SettingContainer from "+containerConfig);
        }

        return null;
    }

    @Override
    public final SettingType
    getSettingType(
        final String type ///< The [type] name.
    ) {
        // Returns null for a name with no loaded type, and each fixed-name getter below inherits
        // that; for example, getSkinSettingType is null when no type named "skin" was loaded.
        return this.name2settingtype.get(type);
    }

    @Override
    public SettingType
    getUserSettingType() { ///< @returns the [Setting Type] for users.
        return getSettingType("user");
    }

    @Override
    public SettingType
    getProjectSettingType() { ///< @returns the [Setting Type] for projects.
        return getSettingType("project");
    }

    @Override
    public SettingType
    getJournalSettingType() { ///< @returns the [Setting Type] for journals.
        return getSettingType("journal");
    }

    @Override
    public SettingType
    getServerSettingType() { ///< @returns the [Setting Type] for the server.
        return getSettingType("server");
    }

    @Override
    public SettingType
    getSkinSettingType() { ///< @returns the [Setting Type] for skins.
        return getSettingType("skin");
    }

    @Override
    public final SettingType
    getClientSettingType() { ///< @returns the [Setting Type] used by clients.
        return getSettingType("client");
    }

    @Override
    public final SettingType
    getExportSettingType() { ///< @returns the [Setting Type] used by Exports.
        return getSettingType("export");
    }

    public final SettingType[]
    getSettingTypes() {
        final Collection<SettingType>
            values= this.name2settingtype.values();
        // Copies the map's values into a new array on each call, so changing the array leaves the
        // map as it is; element order follows the HashMap and is unspecified.
        return values.toArray(new SettingType[values.size()]);
    }

    public final AdminPageTracker<AdminViewPage>
    getPluginAdminPageTracker() {
        // Returns the tracker itself rather than a copy; it holds the pages registered during
        // construction.
        return this.pluginAdminPageTracker;
    }
}
