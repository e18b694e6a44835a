/*
 * Tests the positive flag of the current PageNameOperation itself, returned as a boolean tag
 * result.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Traction automatically generated Tag method delegate.
 */
public final class PageNameOperation_Positive extends BooleanTag {

  public PageNameOperation_Positive (final Configuration configuration) {
    super(configuration);
  }

  @Override
  public final boolean isTrue(final Scope scope) {
    // Only getCurrent and isPositive run inside the lambda; false is passed to the helper as its
    // last argument.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).isPositive(), false);
  }
}
