/*
 * Boolean SDL tag that follows the current.PageNameOperation scope variable to its traction id and
 * reports whether that id is visible in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TractionId_Visible extends BooleanTag {
  public PageNameOperation_TractionId_Visible(Configuration configuration) {
      super(configuration);
  }


  @Override
  public final boolean isTrue (final Scope scope) {
    try {
      return scope.getVariable("current.PageNameOperation", PageNameOperation.class)
        .getTractionId()
        .isVisible(scope.getContext());
    } catch (NullPointerException ex) {
      // A null variable or traction id lands here instead of failing the evaluation.
      logMissingObjectWarning(scope, ex);
    } catch (RuntimeException ex) {
      logWarning(scope, ex, "Unexpected SDL tag evaluation error");
    }
    // Any caught failure ends here, so the tag answers false rather than throwing.
    return false;
  }
}
