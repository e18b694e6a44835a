/*
 * Reads settings, controls and collections for a container from the configuration of a plugin
 * named by the request's "plugin" URL parameter. Each method builds a property name namespaced by
 * the container name, finds the plugin through the server's plugin factory and parses the comma
 * list stored under that property. A missing parameter or unknown plugin yields null, which
 * SettingContainer.getFilteredList turns into an empty list. Only settings let the container
 * config override the property name through "property".
 */
package com.bralatix.sdk.settings;

import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;

import java.util.List;

/**
 * Obtain settings from a Traction plugin
 */
public final class PluginSettingProvider implements SettingProvider {

  public static final String PROP_PROPERTY = "property";
  public static final String PARAM_PLUGIN = "plugin";


  @Override
  public final List<? extends Setting> getSettings(final SettingContainer container) {
    // If "property" is absent, a container named user reads the plugin property built by
    // ns("user", "settings").
    String property = SimpleProperties.loadString(container.config, PROP_PROPERTY);
    if (property == null) {
      property = SimplePropertyNameMapper.ns(container.getName(), SettingContainer.PROP_SETTINGS);
    }
    
    // Now get the plugin name from the request
    final String pluginName = SimpleProperties.loadString(container.context.getUrl(), PARAM_PLUGIN);
    if (pluginName == null) {
      return null;
    }
    
    final Plugin plugin = ServerConfiguration.getInstance().getPluginFactory().getPlugin(pluginName);
    if (plugin == null) {
      return null;  
    }
    
    // Each name in the list is kept only if it resolves and isAllowed for the container; licensing
    // is not checked, because string2settings uses the unlicensed converter.
    return SettingContainer.string2settings(container, SimpleProperties.loadString(plugin.getConfiguration(), property));
  }
  

  @Override
  public final List<? extends AdminControl> getControls(final SettingContainer container) {
    final String property = SimplePropertyNameMapper.ns(container.getName(), SettingContainer.PROP_CONTROLS);
    
    // Now get the plugin name from the request
    final String pluginName = SimpleProperties.loadString(container.context.getUrl(), PARAM_PLUGIN);
    if (pluginName == null) {
      return null;
    }
    
    final Plugin plugin = ServerConfiguration.getInstance().getPluginFactory().getPlugin(pluginName);
    if (plugin == null) {
      return null;  
    }
    
    return SettingContainer.string2controls(container, SimpleProperties.loadString(plugin.getConfiguration(), property));
  }

  
  @Override
  public final List<? extends AdminObjectCollection> getCollections(final SettingContainer container) {
    final String property = SimplePropertyNameMapper.ns(container.getName(), SettingContainer.PROP_COLLECTIONS);
    
    // Now get the plugin name from the request
    final String pluginName = SimpleProperties.loadString(container.context.getUrl(), PARAM_PLUGIN);
    if (pluginName == null) {
      return null;
    }
    
    final Plugin plugin = ServerConfiguration.getInstance().getPluginFactory().getPlugin(pluginName);
    if (plugin == null) {
      return null;  
    }
    
    return SettingContainer.string2collections(container, SimpleProperties.loadString(plugin.getConfiguration(), property));
  }
  
}
