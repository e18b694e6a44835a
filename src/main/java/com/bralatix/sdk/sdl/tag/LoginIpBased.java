package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;

/**
 * Determines if the user is logged in via an IP based login.
 */
public abstract class LoginIpBased extends BooleanTag {

  /**
   * Subclasses detect whether the current login came from an IP.
   */
  public LoginIpBased(Configuration config) {
    super(config);
  }
}
