/*
 * Decides an SDL condition: whether the target of the current page-name operation, taken from
 * scope, reports its entry as locked for the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_Target_EntryLocked extends BooleanTag
{
  public PageNameOperation_Target_EntryLocked(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final boolean isTrue(Scope scope)
  {
    try {
      PageNameOperation operation = scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      return operation.getTarget().isEntryLocked(scope.getContext());
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
    // Reached only after a caught exception, so both error paths report the condition as not met.
    return false;
  }
  
}
