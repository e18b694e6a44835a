/*
 * Lists plugins, finds them by name, and reports each plugin's enabled and checked state and the
 * reason it is disabled.
 */
package com.bralatix.sdk.config;

import com.bralatix.sdk.Plugin;

import java.util.List;

public interface PluginFactory {

    Plugin getPlugin(String name);

    List<Plugin> getPlugins();

    boolean isEnabled(Plugin plugin);

    boolean isChecked(Plugin plugin);

    String getDisabledReason(Plugin plugin);

}
