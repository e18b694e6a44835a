/*
 * Decides an SDL condition: whether the latest form of the current operation's target, resolved in
 * the scope's context, reports its entry as unlocked.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_Target_Latest_EntryUnlocked extends BooleanTag
{
  public PageNameOperation_Target_Latest_EntryUnlocked(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final boolean isTrue(Scope scope)
  {
    try {
      PageNameOperation operation = scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      return operation.getTarget().getLatest(scope.getContext()).isEntryUnlocked(scope.getContext());
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
    // Errors also return false, so a caller cannot tell a failed lookup from an entry that is not
    // unlocked.
    return false;
  }
  
}
