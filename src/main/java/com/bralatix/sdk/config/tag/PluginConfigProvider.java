/*
 * Resolves a tag's configuration from the Plugin currently in scope, returning that plugin's
 * configuration.
 */
package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

public final class PluginConfigProvider implements ConfigProvider
{
  @Override
  public final GetProperty getConfig(Tag tag, Scope scope)
  {
    Plugin plugin = scope.getCurrent(Plugin.class);

    if (plugin == null)
    {
      tag.logMissingObjectWarning(scope, Plugin.class);
    }
    else
    {
      return plugin.getConfiguration();
    }

    // Reached only after the missing-plugin warning, so callers receive null and must handle it.
    return null;
  }
}
