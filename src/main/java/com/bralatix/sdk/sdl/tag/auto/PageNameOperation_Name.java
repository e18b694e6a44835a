/*
 * Supplies the PageName of the PageNameOperation in scope to the AbstractPageNameTag base through
 * its getPageName hook.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.query.tag.AbstractPageNameTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_Name extends AbstractPageNameTag {
  public PageNameOperation_Name(Configuration cfg) {
    super(cfg);
  }

  @Override
  protected final PageName getPageName(Scope scope) {
    // The lookup is wrapped in a lambda for the object helper, and null is handed over as that
    // helper's final argument.
    return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrent(PageNameOperation.class).getName(), null);
  }
}
