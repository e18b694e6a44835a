package com.bralatix.sdk.settings;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.sdl.Scope;

/**
 * The setting editor API.
 *
 */
public interface SettingEditor {

  /**
   * Gets the setting container.
   * @return the setting container.
   */
  SettingContainer getContainer();


  /**
   * Gets the setting to be edited.
   * @return the setting to be edited.
   */
  Setting getSetting();


  /**
   * Processes the settings according to the submitted values.
   * @param clientMap a properties to get the settings submitted by the client.
   * @param servlerMap the property the current setting config will be passed to.
   * @return true if the settings could be processed.
   */
  boolean process(GetProperty clientMap, GetPutProperty servlerMap);


  /**
   * Modifies the scope to add additional variables or REPLACE the "param" variable
   * such that it becomes easier to write expressions for the required fields.
   * @param scope the scope to modify.
   * @param clientMap the client map, which might be need to lookup some client values.
   * @return true if the scope has been correctly modified.
   */
  boolean modifyScope(Scope scope, GetProperty clientMap);

}
