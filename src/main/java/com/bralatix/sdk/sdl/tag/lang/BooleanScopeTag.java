package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;

/**
 * Boolean tag that always evaluates in its own new scope
 */
public abstract class BooleanScopeTag extends BooleanTag {

  /**
   * @param config the configuration
   */
  public BooleanScopeTag(Configuration config) {
    super(config);
  }

  /**
   * This method is final, so every subclass evaluates in a new scope. Any current object set by
   * isTrue therefore stays out of the parent scope.
   */
  @Override
  protected final boolean requiresNewScopeForEvaluation() {
    return true;
  }

}
