package com.bralatix.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;

/**
 * One setting for the user of journal settings page.
 *
 */
public class Setting extends AdminObject {

  /**
   * Looked up on every call from the server configuration singleton.
   */
  protected static final SettingFactory getFactory() {
    return ServerConfiguration.getInstance().getSettingFactory();
  }


  /**
   * 
   * Creates a new setting.
   * @param config the configuration.
   */
  public Setting(final Configuration config) {
    super(config);
  }

  
  /**
   * The editor comes from the server-wide factory and is not cached, so each call may build a new
   * one.
   */
  public SettingEditor getEditor(final SettingContainer container) {
    return getFactory().loadEditor(container, this);
  }

  
}
