/*
 * Boolean template tag that reports whether the PageNameOperation currently in scope has its entry
 * locked.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class PageNameOperation_EntryLocked extends BooleanTag {
  public PageNameOperation_EntryLocked(Configuration cfg) {
    super(cfg);
  }

  @Override
  public final boolean isTrue(Scope scope) {
    // The lookup runs only when the helper calls the lambda; false is passed as the helper's final
    // argument.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).isEntryLocked(), false);
  }
}
