/*
 * Loads setting types from the settings/types config directory and builds, for each enabled
 * plugin, admin pages for user, project, journal and server settings. init runs the loading with a
 * thread-local bootstrap configuration whose getSettingFactory returns this factory, then restores
 * the previous configuration. Each built page goes into a per-scope map keyed by its configuration
 * name and is registered with the plugin admin page tracker. The container properties that the
 * tracker later gets resolve their page back through those maps, using the alias and plugin name.
 */
package tsi.config;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.settings.SettingContainerProperties;
import com.bralatix.sdk.settings.SettingContainerPropertiesProvider;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.settings.SettingTypeProvider;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import tsi.sdk.settings.AdminPageTracker;
import tsi.util.ThreadLocalData_;

public final class SettingFactory extends AbstractConfiguredElementFactory implements SettingTypeProvider {

	public static final String DEFAULTS_NAMESPACE      = "defaults";

	private static final String SETTINGS_DIR = "settings";
	/**
	 * Setting types are loaded from "<configdir>/settings/types".
	 */
	private static final String TYPES_DIR = SETTINGS_DIR + File.separator + "types";
	
	static final String PROPS_DIR = SETTINGS_DIR + File.separator + "props";
	static final String CONTROLS_DIR = SETTINGS_DIR + File.separator + "controls";
	static final String COLLECTIONS_DIR = SETTINGS_DIR + File.separator + "collections";
	
	public static final String CONTAINER_NAME_SERVER = "server";
	public static final String CONTAINER_NAME_JOURNAL = "journal";
	public static final String CONTAINER_NAME_DB = "db";
	public static final String CONTAINER_NAME_USER = "user";
	public static final String CONTAINER_NAME_USER_DEFAULTS = SimplePropertyNameMapper.ns(CONTAINER_NAME_USER, DEFAULTS_NAMESPACE);
	public static final String CONTAINER_NAME_PROJECT = "project";
	public static final String CONTAINER_NAME_PROJECT_DEFAULTS = SimplePropertyNameMapper.ns(CONTAINER_NAME_PROJECT, DEFAULTS_NAMESPACE);
	

	private static final String getSettingTypesDirectoryPath(final String configdir) {
		return configdir + File.separator + TYPES_DIR;
	}
	

	public static final String getSettingsDirectoryPath(final String type) {
		// Relative to a "config" directory rather than to a passed-in configdir; on Unix, type
		// "user" gives "config/settings/props/user".
		return "config"+File.separator+PROPS_DIR+File.separator+type;
	}
	
	public static final SettingTypeProvider getSettingTypeProvider() {
		// Before the bootstrap configuration is ready, falls back to the server configuration's
		// provider.
		final BootstrapConfiguration bootstrapConfig = BootstrapConfiguration.getInstanceIfReady();
		if(bootstrapConfig == null) return ServerConfiguration.getInstance().getSettingTypeProvider();
		return bootstrapConfig.getSettingTypeProvider();
	}
	
	
	/**
	 * Looks up its containing page on every call, from the alias and the containing configuration
	 * name, so it finds only pages that init_ has put into the maps.
	 */
	private class PluginAdminPageSettingContainerProperties extends SettingContainerProperties<AdminViewPage> {
		private PluginAdminPageSettingContainerProperties(final String alias, final GetProperty containerProperties, final String containingConfigurationName) {
			super(alias, containerProperties, containingConfigurationName);
		}
		@Override
		public final AdminViewPage getContainingPage() {
			return getPluginAdminPage(getAlias(), getContainingConfigurationName());
		}
	}
	
	
	private final SettingContainerPropertiesProvider<AdminViewPage> getSettingContainerPropertiesProvider() {
		// Each request builds a new container-properties object that reads this factory's page
		// maps.
		return new SettingContainerPropertiesProvider<AdminViewPage>() {
			@Override
			public SettingContainerProperties<AdminViewPage> getContainerProperties(String containerName, GetProperty containerProperties, String containingConfigurationName) {
				return new PluginAdminPageSettingContainerProperties(containerName, containerProperties, containingConfigurationName);
			}
		};
	}


	private final Map<String, SettingType> name2settingtype = new HashMap<String, SettingType>(); 
	
	/**
	 * Filled during init_ and returned by getPluginAdminPageTracker.
	 */
	private final AdminPageTracker<AdminViewPage> pluginAdminPageTracker = AdminPageTracker.createInstance();
	
	
	public final void init(final String configdir) {
		final BootstrapConfiguration_ current = BootstrapConfiguration_.getInternalInstance();
		
		// During loading, this thread's bootstrap configuration answers getSettingFactory with
		// this factory; the finally block puts the previous one back even if loading fails.
		ThreadLocalData_.setBootstrapConfiguration(getChainedBootstrapConfiguration(current));
		try {
			init_(configdir);
		}
		finally {
			ThreadLocalData_.setBootstrapConfiguration(current);
		}
	}
	
	private final void init_(final String configurationDirectoryPath) {
		// Setting types are loaded first; the plugin loop below uses the fixed SettingType
		// constants rather than this map.
		loader().createConfiguredElements(getSettingTypesDirectoryPath(configurationDirectoryPath), SettingType.class, null, name2settingtype);
		
		final SettingContainerPropertiesProvider<AdminViewPage> containerPropertiesProvider = getSettingContainerPropertiesProvider();
		for(final PluginConfig pluginConfig : ConfigurationUtils.getPluginConfigs()) {
			// Disabled plugins get no admin pages.
			if(!pluginConfig.isEnabled()) continue;
			
			for(SettingType settingType : getMainSettingTypes()) {
				final AdminViewPage adminPage = PluginAdminPage.fromPluginConfig(pluginConfig, settingType);
				// When PluginAdminPage.fromPluginConfig returns null for a plugin and type, that
				// pair is skipped.
				if(adminPage == null) continue;
				// Each page is stored in its scope map and registered with the tracker, which
				// receives the one provider shared by all pages.
				addPluginAdminPage(settingType, adminPage);
				pluginAdminPageTracker.addPage(adminPage, containerPropertiesProvider);
			}
		}
	}
	

	private final Iterable<SettingType> getMainSettingTypes() {
		// Fixed order: user, project, journal, server. Since journal and server pages share one
		// map, the server map ends up holding whichever of the two registered last.
		return ImmutableList.of(SettingType.USER, SettingType.PROJECT, SettingType.JOURNAL, SettingType.SERVER);
	}

	private final BootstrapConfiguration_ getChainedBootstrapConfiguration(BootstrapConfiguration_ current) {
		return new StaticForwardingBootstrapConfiguration(current) {
			@Override
			public final SettingFactory getSettingFactory() {
				return SettingFactory.this;
			}
		};
	}
	
	
	/**
	 * Keyed by the page's configuration name; journal and server pages share the server map.
	 */
	private final Map<String, AdminViewPage> pluginName2userAdminPage = new HashMap<String, AdminViewPage>();
	private final Map<String, AdminViewPage> pluginName2projectAdminPage = new HashMap<String, AdminViewPage>();
	private final Map<String, AdminViewPage> pluginName2serverAdminPage = new HashMap<String, AdminViewPage>();

	private final AdminViewPage getPluginAdminPage(final String alias, final String pluginName) {
		// For plugin "p", alias "user_defaults" resolves to the same page as alias "user"; "db",
		// "journal" and "server" all read the server map; any other alias yields null.
		if(CONTAINER_NAME_USER.equals(alias) || "user_defaults".equals(alias)) return pluginName2userAdminPage.get(pluginName);
		if(CONTAINER_NAME_PROJECT.equals(alias) || "project_defaults".equals(alias)) return pluginName2projectAdminPage.get(pluginName);
		if(CONTAINER_NAME_DB.equals(alias) || CONTAINER_NAME_JOURNAL.equals(alias) || CONTAINER_NAME_SERVER.equals(alias)) return pluginName2serverAdminPage.get(pluginName);
		return null;
	}

	
	private final void addPluginAdminPage(final SettingType type, final AdminViewPage page) {
		final String typeName = type.getName();
		// Type names other than user, project, server and journal are not stored. A later page
		// with the same configuration name replaces the earlier one in the same map.
		if(CONTAINER_NAME_USER.equals(typeName)) pluginName2userAdminPage.put(page.getConfiguration().getName(), page);
		if(CONTAINER_NAME_PROJECT.equals(typeName)) pluginName2projectAdminPage.put(page.getConfiguration().getName(), page);
		if(CONTAINER_NAME_SERVER.equals(typeName) || CONTAINER_NAME_JOURNAL.equals(typeName)) pluginName2serverAdminPage.put(page.getConfiguration().getName(), page);
	}
	
	
	@Override
	public final SettingType getSettingType(final String type) {
		return name2settingtype.get(type);
	}
	
	public final SettingType[] getSettingTypes() {
		final Collection<SettingType> values = name2settingtype.values();
		// An array copy in HashMap iteration order.
		return values.toArray(new SettingType[values.size()]);
	}
	
	public final AdminPageTracker<AdminViewPage> getPluginAdminPageTracker() {
		return pluginAdminPageTracker;
	}
	
}
