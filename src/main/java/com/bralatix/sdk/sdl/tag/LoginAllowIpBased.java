package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;

/**
 * Gets a true/false value indicating if IP Based Logins are allowed in the current context.
 */
public abstract class LoginAllowIpBased extends BooleanTag {

  /**
   * Subclasses decide whether IP based logins are allowed.
   */
  public LoginAllowIpBased(Configuration config) {
    super(config);
  }
}
