/*
 * Answers whether the latest version of the current PageNameOperation's target is published, with
 * both getLatest and isPublished evaluated against the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_Target_Latest_Published extends BooleanTag {
  public PageNameOperation_Target_Latest_Published(Configuration configuration) {
      super(configuration);
  }

  public final boolean isTrue(final Scope scope) {
    try {
    return scope
      .getVariable("current.PageNameOperation",PageNameOperation.class)
      .getTarget().getLatest(scope.getContext()).isPublished(scope.getContext());
    } catch (final java.lang.NullPointerException e) {
      logMissingObjectWarning(scope,e);
    } catch (final RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }

    // Any caught failure ends here, so callers of isTrue see an unreadable chain the same as a
    // target that is not published.
    return false;
  }
}
