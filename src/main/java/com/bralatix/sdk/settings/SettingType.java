package com.bralatix.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.props.GetProperty;

import java.util.List;

/**
 * A type of setting that a user can adjust.
 *
 * Each setting type provides:
 *
 * <ul>
 * <li>A list of settings, that are instance of {@link Setting}</li>
 * <li>A list of controls, that are instance of {@link AdminControl}</li>
 * <li>A list of collections, that are instance of {@link AdminObjectCollection}</li>
 * </ul>
 *
 * as well as the default values for its settings.
 *
 */
public abstract class SettingType extends ConfiguredElement {

  /**
   * Identifies the skin settings page type.
   */
  public static final String SETTING_TYPE_NAME_SKIN = "skin";

  /**
   * Identifies the settings for the logged in user.
   */
  public static final String SETTING_TYPE_NAME_USER = "user";

  /**
   * Identifies the settings for the selected project.
   */
  public static final String SETTING_TYPE_NAME_PROJECT = "project";

  /**
   * Identifies the settings for the server.
   */
  public static final String SETTING_TYPE_NAME_SERVER = "server";
  
  /**
   * Identifies the settings for the journal.
   */
  public static final String SETTING_TYPE_NAME_JOURNAL = "journal";

  /**
   * Alias name for the journal settings.
   */
  public static final String SETTING_TYPE_NAME_JOURNAL_ALIAS = "db";

  /**
   * Identifies the settings for the export.
   */
  public static final String SETTING_TYPE_NAME_EXPORT = "export";

  /**
   * Identifies the settings for the transformer.
   */
  public static final String SETTING_TYPE_NAME_TRANSFORMER = "transformer";

  /**
   * Identifies the settings for the token.
   */
  public static final String SETTING_TYPE_NAME_TOKEN = "token";

  /**
   * Identifies the settings for the token attributes.
   */
  public static final String SETTING_TYPE_NAME_TOKENATTR = "tokenattr";

  /**
   * Identifies the settings for the search.
   */
  public static final String SETTING_TYPE_NAME_SEARCH = "search";

  /**
   * Identifies the settings for the new journal creation.
   */
  public static final String SETTING_TYPE_NAME_NEWJOURNAL = "newjournal";

  /**
   * Identifies the settings for the new user creation.
   */
  public static final String SETTING_TYPE_NAME_NEWUSER = "newuser";

  /**
   * Identifies the client settings page type.
   */
  public static final String SETTING_TYPE_NAME_CLIENT = "client";

  /**
   * Identifies the userdirectory settings page type.
   */
  public static final String SETTING_TYPE_NAME_USERDIRECTORY = "userdirectory";
  


  /**
   * Creates a setting type.
   */
  public SettingType(final Configuration config) {
    super(config);
  }


  /**
   * Gets a setting.
   * @param settingName uniquely identifies the setting in the collection.
   * @return the setting.
   */
  public abstract Setting getSetting(final String settingName);


  /**
   * Gets the list of settings.
   * @return the list of settings.
   */
  public abstract List<Setting> getSettings();


  /**
   * Gets a control.
   * @param controlName uniquely identifies the control in the collection.
   * @return the control.
   */
  public abstract AdminControl getControl(final String controlName);


  /**
   * Gets the list of controls.
   * @return the list of controls.
   */
  public abstract List<AdminControl> getControls();

  
  /**
   * Gets a collection.
   * @param controlName uniquely identifies the collection.
   * @return the collection.
   */
  public abstract AdminObjectCollection getCollection(final String controlName);


  /**
   * Gets the list of collections.
   * @return the list of collections.
   */
  public abstract List<AdminObjectCollection> getCollections();


  /**
   * Gets the list of default values for the various settings to assign.
   * @return the list of default values to assign to the settings.
   */
  public abstract GetProperty getDefaultValues();


  @Override
  public String toString() {
    return getName() + " setting type";
  }


  /**
   * Returns true if this setting type is part of one of the main
   * 4 admin pages: server, journal, project, user
   * @return true for the main admin types, false otherwise
   */
  public final boolean isMainAdminType() {
    // Only user, project, journal and server count; the "db" alias for journal returns false here.
    final String name = getConfiguration().getName();

    if (name == null) {
      return false;
    }

    // Constant cases compare the name with equals, so matching is case sensitive.
    switch (name) {
      case SETTING_TYPE_NAME_USER:
      case SETTING_TYPE_NAME_PROJECT:
      case SETTING_TYPE_NAME_JOURNAL:
      case SETTING_TYPE_NAME_SERVER:
        return true;

      default:
    }

    return false;
  }
}
