/*
 * Serves fixed lists of settings, controls and collections chosen at construction, whatever
 * container is passed to each getter.
 */
package com.bralatix.sdk.settings;

import java.util.List;

public final class StaticSettingProvider implements SettingProvider
{
  private final List< ? extends Setting > settings;
  private final List< ? extends AdminControl > controls;
  private final List< ? extends AdminObjectCollection > collections;

  /**
   * The lists are stored by reference, so later changes to them show in every getter's result.
   */
  public StaticSettingProvider( List< ? extends Setting > settings, List< ? extends AdminControl > controls, List< ? extends AdminObjectCollection > collections )
  {
    this.settings= settings;
    this.controls= controls;
    this.collections= collections;
  }

  @Override
  public final List< ? extends Setting > getSettings( SettingContainer container )
  {
    // Every container gets this same list, or null if null was passed in.
    return settings;
  }

  @Override
  public final List< ? extends AdminControl > getControls( SettingContainer container )
  {
    return controls;
  }

  @Override
  public final List< ? extends AdminObjectCollection > getCollections( SettingContainer container )
  {
    return collections;
  }
}
