/*
 * Boolean template tag that reports whether the page name held by the PageNameOperation in scope
 * is assigned.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class PageNameOperation_Name_Assigned extends BooleanTag {
  public PageNameOperation_Name_Assigned(Configuration cfg) {
    super(cfg);
  }

  @Override
  public final boolean isTrue(Scope scope) {
    // Both steps, from scope to operation and from operation to its name, run inside the deferred
    // lambda.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).getName().isAssigned(), false);
  }
}
