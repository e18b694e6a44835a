package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;

/**
 * Determines if the visitor logged in is a visitor or not.
 */
public abstract class LoginVisitor extends BooleanTag {

  /**
   * Subclasses determine whether the logged-in user is a visitor.
   */
  public LoginVisitor(Configuration config) {
    super(config);
  }
}
