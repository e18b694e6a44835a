package com.bralatix.sdk.settings;

/**
 * The factory to create the different setting types, and editors.
 * Eg the server, or journal
 *
 */
public interface SettingFactory {

  /**
   * Gets a setting editor.
   * @param container the container of the setting.
   * @param setting the setting to edit.
   * @return the setting editor for the given container and setting.
   */
  SettingEditor loadEditor(SettingContainer container, Setting setting);


  /**
   * Gets the setting type with the given name.
   * @param typeName identifies the setting type to return. Use the constants defined
   * in {@link SettingType} to identify the various types.
   * @return the setting type.
   */
  SettingType getSettingType(final String typeName);

  /**
   * Get a setting type for the User settings
   * @return the setting type
   */
  SettingType getUserSettingType();

  /**
   * Get a setting type for the Project settings
   * @return the setting type
   */
  SettingType getProjectSettingType();

  /**
   * Get a setting type for the Journal/db settings
   * @return the setting type
   */
  SettingType getJournalSettingType();

  /**
   * Get a setting type for the server settings
   * @return the setting type
   */
  SettingType getServerSettingType();

  /**
   * Get a setting type for the skin settings
   * @return the setting type
   */
  SettingType getSkinSettingType();

  /**
   * Get a setting type for the client settings
   * @return the setting type
   */
  SettingType getClientSettingType();


  /**
   * Get a setting type for the Export settings
   * @return the setting type
   */
  SettingType getExportSettingType();

}
