/*
 * Looks up a setting type by its name.
 */
package com.bralatix.sdk.settings;

public interface SettingTypeProvider
{
  public SettingType getSettingType( String name );
}
