package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Tag;

/**
 * Inserts the login user into the output.
 */
public abstract class LoginUser extends Tag {

  /**
   * Subclasses supply the rendering of the login user.
   */
  public LoginUser(Configuration config) {
    super(config);
  }
}
