/*
 * Declares a factory that builds typed container properties from an alias, a property namespace
 * and a config name.
 */
package com.bralatix.sdk.settings;

import com.bralatix.sdk.props.GetProperty;

/**
 * Interface for creating SettingContainerProperties instances.
 *
 */
public interface SettingContainerPropertiesProvider< A >
{
  public SettingContainerProperties< A > getContainerProperties( String alias, GetProperty containerNamespace, String configName );
}
