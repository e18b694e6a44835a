/*
 * Boolean SDL tag that follows the current.PageNameOperation scope variable to its traction id and
 * reports whether that id is published in the scope's context. Null links and runtime errors are
 * logged, not thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TractionId_Published extends BooleanTag {
  public PageNameOperation_TractionId_Published(Configuration configuration) {
      super(configuration);
  }


  @Override
  public final boolean isTrue (final Scope scope) {
    try {
      return scope.getVariable("current.PageNameOperation", PageNameOperation.class)
        .getTractionId()
        .isPublished(scope.getContext());
    } catch (NullPointerException ex) {
      // A NullPointerException here means some link in the chain, such as the variable or its
      // traction id, was null.
      logMissingObjectWarning(scope, ex);
    } catch (RuntimeException ex) {
      logWarning(scope, ex, "Unexpected SDL tag evaluation error");
    }
    // Reached only after a caught exception, so a missing object counts as false.
    return false;
  }
}
