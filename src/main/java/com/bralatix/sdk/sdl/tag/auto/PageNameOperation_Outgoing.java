package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Traction automatically generated Tag method delegate.
 */
public final class PageNameOperation_Outgoing extends BooleanTag {

  public PageNameOperation_Outgoing (final Configuration configuration) {
    super(configuration);
  }

  @Override
  public final boolean isTrue(final Scope scope) {
    // Reads isOutgoing on the operation itself, with no getName step; the call runs in the
    // lambda, and false is passed last.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).isOutgoing(), false);
  }
}
