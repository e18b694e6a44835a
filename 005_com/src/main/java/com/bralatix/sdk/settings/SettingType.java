/*
 * Abstract setting type: a configured element that finds its settings, controls and collections by
 * name or lists them, and supplies default values. Name constants and same-named static slots
 * cover the built-in types, and isMainAdminType picks out four of them by configuration name.
 */
package com.bralatix.sdk.settings;

import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.GetProperty;

import java.util.List;

public abstract class SettingType extends ConfiguredElement
{
  public static final String SETTING_TYPE_NAME_SKIN= "skin";
  public static final String SETTING_TYPE_NAME_USER= "user";
  public static final String SETTING_TYPE_NAME_PROJECT= "project";
  public static final String SETTING_TYPE_NAME_SERVER= "server";
  public static final String SETTING_TYPE_NAME_JOURNAL= "journal";
  /**
   * Alias name with no static slot of its own; isMainAdminType does not treat it as a main type.
   */
  public static final String SETTING_TYPE_NAME_JOURNAL_ALIAS= "db";
  public static final String SETTING_TYPE_NAME_EXPORT= "export";
  public static final String SETTING_TYPE_NAME_TRANSFORMER= "transformer";
  public static final String SETTING_TYPE_NAME_TOKEN= "token";
  public static final String SETTING_TYPE_NAME_TOKENATTR= "tokenattr";
  public static final String SETTING_TYPE_NAME_SEARCH= "search";
  public static final String SETTING_TYPE_NAME_NEWJOURNAL= "newjournal";
  public static final String SETTING_TYPE_NAME_NEWUSER= "newuser";
  public static final String SETTING_TYPE_NAME_CLIENT= "client";

  /**
   * Each static slot starts as null, so readers must allow for null until something assigns it.
   */
  public static SettingType SKIN= null;
  public static SettingType USER= null;
  public static SettingType PROJECT= null;
  public static SettingType SERVER= null;
  public static SettingType JOURNAL= null;
  public static SettingType EXPORT= null;
  public static SettingType TRANSFORMER= null;
  public static SettingType TOKEN= null;
  public static SettingType TOKENATTR= null;
  public static SettingType SEARCH= null;
  public static SettingType NEWJOURNAL= null;
  public static SettingType NEWUSER= null;
  public static SettingType CLIENT= null;

  public abstract Setting getSetting( String name );

  public abstract List< Setting > getSettings();

  public abstract AdminControl getControl( String name );

  public abstract List< AdminControl > getControls();

  public abstract AdminObjectCollection getCollection( String name );

  public abstract List< AdminObjectCollection > getCollections();

  public abstract GetProperty getDefaultValues();

  @Override
  public String toString()
  {
    // A type named user, for example, prints as "user setting type".
    return getName() + " setting type";
  }

  public final boolean isMainAdminType()
  {
    // Matches on the configuration's name rather than getName. The case null branch makes a null
    // name return false instead of throwing.
    switch( getConfiguration().getName() )
    {
      case "server":
      case "journal":
      case "project":
      case "user":
        return true;
      case null, default:
        return false;
    }
  }
}
