package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingType;

import core.traction.Engine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A concrete {@link SettingType}.
 *
 * It loads the settings of its type from the setting properties directory, together with their
 * default values, as well as the {@link AdminControl admin controls} and the
 * {@link AdminObjectCollection admin object collections} defined for the type.
 */
public final class SettingType_ extends SettingType {
    /**
     * Every setting type delegates to the loader of the shared configured element factory.
     */
    private static final ConfiguredObjectLoadingService
    initLoader() {
        return AbstractConfiguredElementFactory.initLoader();
    }

    private final Map<String, Setting>
    name2setting= new HashMap<String, Setting>();
    private final Map<String, AdminControl>
    name2control= new HashMap<String, AdminControl>();
    private final Map<String, AdminObjectCollection>
    name2collection= new HashMap<String, AdminObjectCollection>();
    private final GetProperty defaults;

    /**
     * Loads settings with their defaults, then the admin controls and collections, each from its
     * own subdirectory named after this type, e.g. "settings/props/user".
     */
    public SettingType_(
        final Configuration config
    ) {
        super(config);

        // Load all the settings
        String
            type= getName(),
            dirname= ConfigurationManager.getConfigDirectoryPath()+File.separator+SettingFactory_.PROPS_DIR+File.separator+type;

        // Read the properties files of the settings of this type, keyed by file name
        final Map<String, LoadedProperties>
        typeProps= Engine.config.loadPropertiesFiles(dirname);

        final Map<String, String>
        defaultValues= new HashMap<String, String>();

        // With no properties files, the defaults stay empty but the controls and collections are
        // still loaded.
        if (!typeProps.isEmpty()) {
            loadTypeSettingProperties(name2setting, typeProps, dirname, defaultValues);
        }

        // Besides the settings, load the admin controls and the admin object collections of this type
        dirname= ConfigurationManager.getConfigDirectoryPath()+File.separator+SettingFactory_.CONTROLS_DIR+File.separator+type;

        // Load the admin controls
        initLoader().createConfiguredObjects(dirname, AdminControl.class, null, this.name2control);

        // And the same as above but for the Admin Object collections
        dirname= ConfigurationManager.getConfigDirectoryPath()+File.separator+SettingFactory_.COLLECTIONS_DIR+File.separator+type;
        initLoader().createConfiguredObjects(dirname, AdminObjectCollection.class, null, this.name2collection);

        // Wrap the collected default values (String->String) in a GetProperty instance.
        this.defaults= new Configuration_(type+" Defaults", defaultValues).withCache();   // NOTE: have caching on for defaults.
    }

    /**
     * A properties file whose setting cannot be created (null result) is skipped, and its defaults
     * are not collected.
     */
    private final void
    loadTypeSettingProperties(final Map<String, Setting> name2setting, final Map<String, LoadedProperties> typeProps, final String dirname, final Map<String, String> defaultValues) {
        for (final LoadedProperties loaded : typeProps.values()) {
            final Setting
            setting= initLoader().createConfiguredObject(
                loaded.getName(),
                loaded.getProperties(),
                NormalConfigurationCreator.withNoDefaults(),
                DefaultConfiguredElementCreator.createInstance(Setting.class, null)
            );

            if (setting != null) {
                // Add it to the list of settings available for this type
                loadSetting(name2setting, setting.getName(), loaded.getProperties(), setting, defaultValues);
            }
        }
    }

    /**
     * A later setting with the same name replaces the earlier one in the map, and its defaults
     * overwrite the earlier keys.
     */
    private final void
    loadSetting(final Map<String, Setting> name2setting, final String name, final Properties properties, final Setting setting, final Map<String, String> defaultValues) {
        // Add it to the list of settings available for this type
        name2setting.put(name, setting);

        // Check if there is a defaults over-ride in the properties file
        final Configuration_
        defaultConfig= new Configuration_(name+" defaults", properties, null, false);

        // The plain "default" value is stored under the bare setting name.
        final String
        defvalue= SimpleProperties.loadString(defaultConfig, "default");
        if (defvalue != null)
            defaultValues.put(name, defvalue);

        // Add the keys found under the default prefix, namespaced by the setting name
        final HashMap<String, String>
        curDefaults= new HashMap<String, String>();

        // Keys under the "default" prefix are namespaced by setting name, so a setting "a" with
        // sub-key "x" is stored as ns("a","x").
        SimpleProperties.loadMap(defaultConfig, "default", curDefaults, 2);

        for (final Map.Entry<String, String> e : curDefaults.entrySet()) {
            final String
            defKey= SimplePropertyNameMapper.ns(name, e.getKey());

            defaultValues.put(defKey, e.getValue());
        }
    }

    @Override
    public final Setting
    getSetting(
        final String name ///< Name of the setting to find.
    ) {
        return this.name2setting.get(name);
    }

    @Override
    public final List<Setting>
    getSettings() {
        // Returns a copy, so callers can change the list without touching this type.
        return new ArrayList<Setting>(this.name2setting.values());
    }

    @Override
    public final AdminControl
    getControl(
        final String name ///< Name of the control to find.
    ) {
        return this.name2control.get(name);
    }

    @Override
    public final List<AdminControl>
    getControls() {
        return new ArrayList<AdminControl>(this.name2control.values());
    }

    @Override
    public final AdminObjectCollection
    getCollection(
        final String name ///< Name of the collection to find.
    ) {
        return this.name2collection.get(name);
    }

    @Override
    public final List<AdminObjectCollection>
    getCollections() {
        return new ArrayList<AdminObjectCollection>(this.name2collection.values());
    }

    @Override
    public final GetProperty
    getDefaultValues() { return this.defaults; }
}
