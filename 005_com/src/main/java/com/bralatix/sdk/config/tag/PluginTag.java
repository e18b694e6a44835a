package com.bralatix.sdk.config.tag;

import com.bralatix.sdk.Plugin;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

import org.apache.commons.lang3.StringUtils;

/**
 * To find the specified plugin and eval this tag's contents. If the named plugin was not found,
 * the contents of this tag will not be executed. Whether the plugin is enabled or licensed is only
 * checked when the requireenabled or requirelicensed attributes are set.
 */
public class PluginTag extends BooleanScopeTag
{
  public static final String ATTR_PLUGIN_NAME = "name";
  public static final String ATTR_REQUIRE_ENABLED = "requireenabled";
  public static final String ATTR_REQUIRE_LICENSED = "requirelicensed";

  public PluginTag()
  {
  }

  public static final boolean validatePlugin(Tag tag, Plugin plugin, Scope scope)
  {
    // Both checks are opt-in: a plugin that is disabled or unlicensed passes unless the matching
    // attribute is true.
    if (NativeTypeConversion.stringToBoolean(tag.getAttributeValue(ATTR_REQUIRE_ENABLED, scope), false))
    {
      if (!plugin.isEnabled())
      {
        return false;
      }
    }

    // The license check runs independently of the enabled check; both must pass when both are
    // requested.
    if (NativeTypeConversion.stringToBoolean(tag.getAttributeValue(ATTR_REQUIRE_LICENSED, scope), false))
    {
      if (!plugin.isLicensed())
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Return whether or not the named plugin was found (and matched the optional enabled/licensed criteria).
   */
  @Override
  public final boolean isTrue(Scope scope)
  {
    String pluginName = getAttributeValue(ATTR_PLUGIN_NAME, scope);

    // A blank name renders nothing, without trying to look up a plugin.
    if(StringUtils.isNotBlank(pluginName))
    {
      Plugin plugin  = Plugin.getInstance(pluginName);
      if (plugin != null && validatePlugin(this, plugin, scope))
      {
        // The plugin is stored in scope only after it passes validation, so child tags never see a
        // rejected plugin.
        scope.setCurrent(Plugin.class, plugin);
        return true;
      }
    }

    return false;
  }
}
