/*
 * Looks up the Plugin currently held in the scope and returns its configuration properties.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.config.tag.PluginTag;

/**
 * Returns configuration parameters of the current <code>Plugin</code>.
 */
public final class PluginConfigProvider implements ConfigProvider
{
    public final GetProperty getConfig(final Tag tag, final Scope scope)
    {
        final Plugin plugin = scope.getCurrent(Plugin.class);
        
        // A scope with no current Plugin yields null instead of throwing, so callers must handle a
        // missing configuration.
        return plugin != null ? plugin.getConfiguration() : null;
    }
}
