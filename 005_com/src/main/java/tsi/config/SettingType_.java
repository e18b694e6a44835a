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
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Represents a type of application setting (ex., server vs. user.)
 * 
 */
public final class SettingType_ extends SettingType {
	private static final ConfiguredElementLoadingService elementLoader()
	{return AbstractConfiguredElementFactory.defaultLoader();}

	/** this instances mapping of Settings */
	private final Map<String, Setting> name2setting = new HashMap<String, Setting>();

	/** this instances mapping of AdminControls */
	private final Map<String, AdminControl> name2control = new HashMap<String, AdminControl>();

	/** this instances mapping of AdminObjectCollections */
	private final Map<String, AdminObjectCollection> name2collection = new HashMap<String, AdminObjectCollection>();

	/** default values of the settings, set by setConfiguration */
	private volatile GetProperty defaults;

	/**
	 * Configuration is where settings for this instance will come from.
	 * 
	 * @param c
	 */
	@Override
	public final void setConfiguration(Configuration c) {
		// The superclass must hold the configuration before getName() is read, since the type name
		// selects every directory below.
		super.setConfiguration(c);

		final String type = getName();

		// init from the directory named getName() under PROPS_DIR
		String dirname = ConfigurationManager.getConfigDir() + File.separator
				+ SettingFactory.PROPS_DIR + File.separator + type;
		// An empty result means no setting files for this type; the defaults then stay empty
		// rather than failing.
		Map<String, LoadedProperties> typeProps = Engine.config
				.loadPropertiesFiles(dirname);
		final Map<String, String> defaultValues = new HashMap<>();
		if (!typeProps.isEmpty()) {
			loadTypeSettingProperties(name2setting, typeProps, dirname,
					defaultValues);
		}

		// init from the directory named getName() under CONTROLS_DIR
		dirname = ConfigurationManager.getConfigDir() + File.separator
				+ SettingFactory.CONTROLS_DIR + File.separator + type;

		elementLoader().createConfiguredElements(dirname, AdminControl.class,
				null, name2control);

		// init from the directory named getName() under COLLECTIONS_DIR
		dirname = ConfigurationManager.getConfigDir() + File.separator
				+ SettingFactory.COLLECTIONS_DIR + File.separator + type;

		elementLoader().createConfiguredElements(dirname,
				AdminObjectCollection.class, null, name2collection);

		// Built only after all settings are loaded, so the defaults view sees every collected
		// value; it is published through the volatile field.
		this.defaults = new Configuration_(type + " Defaults", defaultValues)
				.withCache();

		// register this instance as the matching static SettingType
		switch (type) {
		case "skin":
			SKIN = this;
			break;
		case "user":
			USER = this;
			break;
		case "project":
			PROJECT = this;
			break;
		case "server":
			SERVER = this;
			break;
		case "journal":
			JOURNAL = this;
			break;
		case "export":
			EXPORT = this;
			break;
		case "transformer":
			TRANSFORMER = this;
			break;
		case "token":
			TOKEN = this;
			break;
		case "tokenattr":
			TOKENATTR = this;
			break;
		case "search":
			SEARCH = this;
			break;
		case "newjournal":
			NEWJOURNAL = this;
			break;
		case "newuser":
			NEWUSER = this;
			break;
		case "client":
			CLIENT = this;
			break;
		}
	}

	/**
	 * Load the Setting instances related to this type.
	 * 
	 * @param name2setting
	 *            mapping of name to Setting instance (empty but will be
	 *            updated.)
	 * @param typeProps
	 *            map of setting name to loaded properties
	 * @param dirname
	 *            location from which props came from
	 */
	private final void loadTypeSettingProperties(
			Map<String, Setting> name2setting,
			Map<String, LoadedProperties> typeProps, String dirname, Map<String, String> defaultValues) {
		// A setting whose element cannot be created comes back null and is skipped, so one bad
		// file does not stop the rest.
		for (LoadedProperties pair : typeProps.values()) {
			Setting setting = elementLoader()
					.createConfiguredElement(
							pair.getName(), 
							pair.getProperties(),
							NormalConfigurationCreator.withNoDefaults(),
							SimplestInstanceParameters.withDefaultOptions(
									Setting.class, 
									null
							));
			// if it loaded...then add it
			if (setting != null) loadSetting(name2setting, setting.getName(), pair.getProperties(), setting, defaultValues);
		}
	}

	/**
	 * Load a Setting into the instance.
	 * 
	 * @param name2setting 
	 * 			mapping of name to Setting instance (empty but will be updated)
	 * @param name
	 *            Name of the Setting.
	 * @param properties
	 *            properties of the Setting
	 */
@SuppressWarnings("deprecation")
	private final void loadSetting(Map<String, Setting> name2setting, final String name, Properties properties, Setting setting, Map<String, String> defaultValues) {

		// add to list of settings for this type
		name2setting.put(name, setting);
		
		// Reads the setting's own properties with no parent file and no classpath lookup, so only
		// the values in that file count.
		Configuration_ defaultConfig = new Configuration_(name + " defaults",
                properties, null/* no file to parent */, false/*no classpath*/);

		// A plain "default" value is stored under the bare setting name.
		String defvalue = SimpleProperties.loadString(defaultConfig, "default");
		if (defvalue != null) {
		    defaultValues.put(name, defvalue);
		}

		HashMap<String, String> curDefaults = new HashMap<>();
		// Sub-keys under "default" are stored namespaced by the setting name, so two settings with
		// the same sub-key do not collide.
		SimpleProperties.loadMap(defaultConfig, "default",curDefaults, 2);
		for (Map.Entry<String, String> e : curDefaults.entrySet()) {
			String defKey = SimplePropertyNameMapper.ns(name, e.getKey());
			defaultValues.put(defKey, e.getValue());
		}
	}

	@Override
	public final Setting getSetting(String name) {
		return name2setting.get(name);
	}

	@Override
	public final List<Setting> getSettings() {
		// Returns a fresh copy so callers cannot change the internal map; order follows the hash
		// map and is not stable.
		return new ArrayList<Setting>(name2setting.values());
	}

	@Override
	public final AdminControl getControl(String name) {
		return name2control.get(name);
	}

	@Override
	public final List<AdminControl> getControls() {
		return new ArrayList<AdminControl>(name2control.values());
	}

	@Override
	public final AdminObjectCollection getCollection(String name) {
		return name2collection.get(name);
	}

	@Override
	public final List<AdminObjectCollection> getCollections() {
		return new ArrayList<AdminObjectCollection>(name2collection.values());
	}

	@Override
	public final boolean validateConfiguration(Configuration c, PrintWriter pw) {
		// Always reports false, meaning no configuration error is ever flagged for this type.
		return false;
	}

	@Override
	public final GetProperty getDefaultValues() {
		return this.defaults;
	}



}
