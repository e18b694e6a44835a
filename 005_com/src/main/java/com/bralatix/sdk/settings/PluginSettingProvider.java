package com.bralatix.sdk.settings;

import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;

import java.util.List;

public final class PluginSettingProvider implements SettingProvider
{
	public static final String PARAM_PLUGIN = "plugin";
	public static final String PROP_PROPERTY = "property";
	
	/**
	 * The property name defaults to the container name plus "settings", but can be overridden by
	 * the container's "property" key. Controls and collections have no such override.
	 */
	public final List<? extends Setting> getSettings(SettingContainer container)
	{
		String property = SimpleProperties.loadString(container.config, PROP_PROPERTY);
		if(property == null)
		{
			property = SimplePropertyNameMapper.ns(container.getName(), "settings");
		}
		
		// The plugin is taken from the "plugin" URL parameter, so the result depends on the
		// request. A missing parameter or an unknown plugin returns null, not an empty list, and
		// callers must handle that.
		String pluginName = SimpleProperties.loadString(container.context.getUrl(), PARAM_PLUGIN);
		if(pluginName == null)
		{
			// We could do better than this, maybe trap it or redirect
			return null; 
		}

		Plugin plugin = Plugin.getInstance(pluginName);
		if(plugin == null) 
		{
			// We could do better than this, maybe trap it or redirect
			return null;
		}
		
		String pluginSpec = SimpleProperties.loadString(plugin.getConfiguration(), property);

		return SettingContainer.string2settings(container, pluginSpec);
	}

	public final List<? extends AdminControl> getControls(SettingContainer container)
	{
		String property = SimplePropertyNameMapper.ns(container.getName(), "controls");

		String pluginName = SimpleProperties.loadString(container.context.getUrl(), PARAM_PLUGIN);
		if(pluginName == null)
		{
			// We could do better than this, maybe trap it or redirect
			return null; 
		}

		Plugin plugin = Plugin.getInstance(pluginName);
		if(plugin == null) 
		{
			// We could do better than this, maybe trap it or redirect
			return null;
		}
		
		String pluginSpec = SimpleProperties.loadString(plugin.getConfiguration(), property);

		return SettingContainer.string2controls(container, pluginSpec);
	}

	public final List<? extends AdminObjectCollection> getCollections(SettingContainer container)
	{
		String property = SimplePropertyNameMapper.ns(container.getName(), "collections");
		
		String pluginName = SimpleProperties.loadString(container.context.getUrl(), PARAM_PLUGIN);
		if(pluginName == null)
		{
			// We could do better than this, maybe trap it or redirect
			return null; 
		}

		Plugin plugin = Plugin.getInstance(pluginName);
		if(plugin == null) 
		{
			// We could do better than this, maybe trap it or redirect
			return null;
		}
		
		String pluginSpec = SimpleProperties.loadString(plugin.getConfiguration(), property);

		return SettingContainer.string2collections(container, pluginSpec);
	}
}
