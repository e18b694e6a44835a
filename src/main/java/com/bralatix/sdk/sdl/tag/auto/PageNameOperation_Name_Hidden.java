/*
 * Boolean template tag that reports whether the page name held by the PageNameOperation in scope
 * is hidden.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class PageNameOperation_Name_Hidden extends BooleanTag {
  public PageNameOperation_Name_Hidden(Configuration cfg) {
    super(cfg);
  }

  @Override
  public final boolean isTrue(Scope scope) {
    // This checks the name's hidden flag, not the operation's, and false is passed as the helper's
    // final argument.
    return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).getName().isHidden(), false);
  }
}
