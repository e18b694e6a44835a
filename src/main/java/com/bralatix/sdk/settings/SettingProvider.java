package com.bralatix.sdk.settings;

import java.util.List;

/**
 * Determine what settings, custom actions, etc. should be rendered at that container.
 *
 */
public interface SettingProvider
{
  /**
   * Any of these may return null; SettingContainer treats null as an empty list.
   */
  public List< ? extends Setting > getSettings( SettingContainer container );

  public List< ? extends AdminControl > getControls( SettingContainer container );

  public List< ? extends AdminObjectCollection > getCollections( SettingContainer container );
}
