/*
 * Finds a setting in two steps, first its type by name and then the setting within that type;
 * subclasses supply the lookups and the process, reset and submit steps.
 */
package com.bralatix.sdk.settings;

/**
 * An instance of this class manages SettingTypes and ContainerProcessors.
 */
public abstract class SettingManager
{
  public abstract SettingType getSettingType( String name );

  public final Setting getSetting( String type, String name )
  {
    SettingType stype= getSettingType( type );
    // An unknown type name gives null rather than an error, so callers must check the result.
    return stype != null ? stype.getSetting( name ) : null;
  }

  public abstract ContainerProcessor getProcessor( String name );

  public abstract boolean process();

  public abstract void reset();

  public abstract void submit();
}
