/*
 * Tests the published flag on the current PageNameOperation itself rather than on its name.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Traction automatically generated Tag method delegate.
 */
public final class PageNameOperation_Published extends BooleanTag {

  public PageNameOperation_Published (final Configuration configuration) {
    super(configuration);
  }

  @Override
  public final boolean isTrue(final Scope scope) {
    // Compare PageNameOperation_Name_Published, which calls isPublished through getName(); here no
    // name lookup happens, and false is passed last to the helper.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).isPublished(), false);
  }
}
