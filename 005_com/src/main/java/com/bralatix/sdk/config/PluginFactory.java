package com.bralatix.sdk.config;

import com.bralatix.sdk.Plugin;

/**
 * The plugin factory allows access to {@link Plugin}s corresponding
 * to the names given by {@code plugin} elements in {@code xt.xml}.
 *
 */
public interface PluginFactory
{
    /**
     * Gets the plugin with the given name.  Returns null if no {@link Plugin}
     * with this name exists.
     *
     * @param name name of the plugin to retrieve
     *
     * @return the plugin with the given name or 
     *         null if no plugin with this name exists
     */
    public Plugin getPlugin(String name);

    /**
     * Get an array of all existing plugins with their status.
     *
     * @return an array of all existing plugins
     */
    public Plugin[] getPlugins();

    /**
     * Check if a plugin is enabled
     *
     * @param plugin the plugin to inspect
     *
     * @return true if the plugin is enabled
     */
    public boolean isEnabled(Plugin plugin);

    /**
     * Check if a plugin is checked
     *
     * @param plugin the plugin to inspect
     *
     * @return true if the plugin is checked
     */
    public boolean isChecked(Plugin plugin);

    /**
     * Get the reason for disabling a plugin or null if the
     * plugin is enabled.
     *
     * @param plugin the plugin to inspect
     *
     * @return the reason for disabling a plugin or null
     */
    public String getDisabledReason(Plugin plugin);
}
