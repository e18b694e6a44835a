package com.bralatix.sdk.admin;

import com.bralatix.sdk.props.PropStore;

/**
 * An admin operation that changes server settings and yields a Boolean. It may fail with
 * SettingsChangeException.
 */
public interface ServerSettingsChange extends AdminOperation<Boolean, SettingsChangeException>{
    
  /**
   * @return The current {@link PropStore}.
   */
  PropStore getPropStore();
  
  /**
   * Updates the version number for the server configuration (i.e. settings).
   */
  void bumpVersion();
  
}
