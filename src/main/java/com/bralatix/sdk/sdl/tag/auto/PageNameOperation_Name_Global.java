/*
 * Boolean template tag that reports whether the page name held by the PageNameOperation in scope
 * is global.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class PageNameOperation_Name_Global extends BooleanTag {
  public PageNameOperation_Name_Global(Configuration cfg) {
    super(cfg);
  }

  @Override
  public final boolean isTrue(Scope scope) {
    // The scope-to-name chain and the isGlobal call run inside the deferred lambda, with false as
    // the final argument.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).getName().isGlobal(), false);
  }
}
