/*
 * Boolean template tag that reports whether the project of the page name held by the
 * PageNameOperation in scope is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class PageNameOperation_Name_Project_Active extends BooleanTag {
  public PageNameOperation_Name_Project_Active(Configuration cfg) {
    super(cfg);
  }

  @Override
  public final boolean isTrue(Scope scope) {
    // All four steps, from scope through operation, name and project to isActive, run inside the
    // deferred lambda, with false as the final argument.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).getName().getProject().isActive(), false);
  }
}
