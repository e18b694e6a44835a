package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;

/**
 * Gets a true/false value indicating if Remember Me functionality is allowed in the current context.
 */
public abstract class LoginAllowRememberMe extends BooleanTag {

  /**
   * Subclasses decide whether Remember Me is available here.
   */
  public LoginAllowRememberMe(Configuration config) {
    super(config);
  }
}
