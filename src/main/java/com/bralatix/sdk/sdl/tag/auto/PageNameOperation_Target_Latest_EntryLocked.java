/*
 * Decides an SDL condition: whether the latest form of the current operation's target, resolved in
 * the scope's context, reports its entry as locked.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_Target_Latest_EntryLocked extends BooleanTag
{
  public PageNameOperation_Target_Latest_EntryLocked(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final boolean isTrue(Scope scope)
  {
    try {
      PageNameOperation operation = scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      return operation.getTarget().getLatest(scope.getContext()).isEntryLocked(scope.getContext());
    } catch (NullPointerException npe) {
      // A null operation, target or latest form lands here and the test reads false, the same
      // answer as for an entry that is not locked.
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
  
}
