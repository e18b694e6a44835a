package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Tag;

/**
 * If remember me functionality is enabled, this tag is evaluated to see the user has selected remember me.
 */
public abstract class LoginRememberMe extends Tag {

  /**
   * Subclasses report whether the user chose remember me.
   */
  public LoginRememberMe(Configuration config) {
    super(config);
  }
}
