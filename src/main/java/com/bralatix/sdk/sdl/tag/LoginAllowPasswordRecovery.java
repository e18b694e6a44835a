package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;

/**
 * Gets a true/false value indicating if Password Recovery is allowed in the current context.
 */
public abstract class LoginAllowPasswordRecovery extends BooleanTag {

  /**
   * Subclasses decide whether password recovery is permitted here.
   */
  public LoginAllowPasswordRecovery(Configuration config) {
    super(config);
  }
}
