/*
 * A GetProperty that passes every lookup straight to the container namespace it wraps. It also
 * carries an alias and the name of its containing configuration, and through getContainingPage a
 * subclass supplies an owner of type A.
 */
package com.bralatix.sdk.settings;

import com.bralatix.sdk.props.GetProperty;

public abstract class SettingContainerProperties< A > implements GetProperty
{
  private final String alias;
  private final GetProperty containerNamespace;
  private final String configName;

  protected SettingContainerProperties( String alias, GetProperty containerNamespace, String configName )
  {
    this.alias= alias;
    this.containerNamespace= containerNamespace;
    this.configName= configName;
  }

  public final String getAlias()
  {
    return alias;
  }

  public final String getContainingConfigurationName()
  {
    return configName;
  }

  public abstract A getContainingPage();

  @Override
  public String getProperty( String name )
  {
    return containerNamespace.getProperty( name );
  }

  @Override
  public String[] getPropertyNames()
  {
    return containerNamespace.getPropertyNames();
  }

  @Override
  public String getLocalProperty( String name )
  {
    return containerNamespace.getLocalProperty( name );
  }
}
