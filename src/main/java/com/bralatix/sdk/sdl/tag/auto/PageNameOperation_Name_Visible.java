/*
 * Tests whether the current PageNameOperation's name is visible, returning a boolean tag result.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Traction automatically generated Tag method delegate.
 */
public final class PageNameOperation_Name_Visible extends BooleanTag {

  public PageNameOperation_Name_Visible (final Configuration configuration) {
    super(configuration);
  }

  @Override
  public final boolean isTrue(final Scope scope) {
    // The isVisible lookup is deferred in a lambda for the inherited helper, with false passed as
    // its last argument.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).getName().isVisible(), false);
  }
}
