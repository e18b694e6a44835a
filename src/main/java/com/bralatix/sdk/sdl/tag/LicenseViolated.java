package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanScopeTag;

/**
 * Determines if the license is violated.
 */
public abstract class LicenseViolated extends BooleanScopeTag {

  /**
   * Subclasses supply the actual violation check.
   */
  public LicenseViolated(Configuration config) {
    super(config);
  }
}
