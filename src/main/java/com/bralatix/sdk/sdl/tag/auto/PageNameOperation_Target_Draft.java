/*
 * Decides an SDL condition: whether the target of the operation held in
 * "current.PageNameOperation" is a draft in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_Target_Draft extends BooleanTag
{
  public PageNameOperation_Target_Draft(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final boolean isTrue(Scope scope)
  {
    try {
      PageNameOperation operation = scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      return operation.getTarget().isDraft(scope.getContext());
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      // Any other runtime failure of the lookup or the draft check is logged with a generic
      // message, and the test falls through to false.
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
  
}
