package com.bralatix.sdk.settings;

/**
 * <p>
 * Returns the same list specs for every container; use it only where the values are static.
 * If in doubt, use {@link ListSpecSettingProvider}.
 *
 */
public final class StaticSettingListSpecSettingProvider extends ListSpecSettingProvider
{
  private final String settingsListSpec;
  private final String controlsListSpec;
  private final String collectionsListSpec;

  public StaticSettingListSpecSettingProvider( String settingsListSpec, String controlsListSpec, String collectionsListSpec )
  {
    this.settingsListSpec= settingsListSpec;
    this.controlsListSpec= controlsListSpec;
    this.collectionsListSpec= collectionsListSpec;
  }

  @Override
  protected final String getSettingsListSpec( SettingContainer type )
  {
    return settingsListSpec;
  }

  @Override
  protected final String getControlsListSpec( SettingContainer type )
  {
    return controlsListSpec;
  }

  @Override
  protected final String getCollectionsListSpec( SettingContainer type )
  {
    return collectionsListSpec;
  }
}
