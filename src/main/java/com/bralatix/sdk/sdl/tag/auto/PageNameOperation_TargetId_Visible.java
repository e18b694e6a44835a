/*
 * Decides an SDL condition: it is true when the target id of the operation held in
 * "current.PageNameOperation" is visible in the scope's context, and false otherwise or on any
 * runtime error.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TargetId_Visible extends BooleanTag
{
  public PageNameOperation_TargetId_Visible(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final boolean isTrue(Scope scope)
  {
    try {
      PageNameOperation operation = scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      return operation.getTargetId().isVisible(scope.getContext());
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      // This handler comes after the NullPointerException handler because the reverse order would
      // not compile, since that type is a RuntimeException.
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
  
}
