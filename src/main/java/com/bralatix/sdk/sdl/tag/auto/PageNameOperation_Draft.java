/*
 * Boolean template tag that reports whether the PageNameOperation currently in scope is a draft.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class PageNameOperation_Draft extends BooleanTag {
  public PageNameOperation_Draft(Configuration cfg) {
    super(cfg);
  }

  @Override
  public final boolean isTrue(Scope scope) {
    // The lookup stays in a lambda run by the helper, and false is passed as its final argument.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).isDraft(), false);
  }
}
