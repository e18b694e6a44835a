/*
 * Tests whether the name of the current PageNameOperation is published, returning the result as a
 * boolean tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Traction automatically generated Tag method delegate.
 */
public final class PageNameOperation_Name_Published extends BooleanTag {

  public PageNameOperation_Name_Published (final Configuration configuration) {
    super(configuration);
  }

  @Override
  public final boolean isTrue(final Scope scope) {
    // Unlike the operation-level published tag, this reads the flag through getName(); false is
    // passed last to the inherited helper along with the deferred lookup.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).getName().isPublished(), false);
  }
}
