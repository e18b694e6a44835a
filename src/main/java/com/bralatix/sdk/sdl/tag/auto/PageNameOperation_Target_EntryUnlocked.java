/*
 * Decides an SDL condition: whether the current page-name operation's target reports its entry as
 * unlocked in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_Target_EntryUnlocked extends BooleanTag
{
  public PageNameOperation_Target_EntryUnlocked(Configuration configuration) {
      super(configuration);
  }

  @Override
  public final boolean isTrue(Scope scope)
  {
    try {
      PageNameOperation operation = scope.getVariable("current.PageNameOperation", PageNameOperation.class);
      return operation.getTarget().isEntryUnlocked(scope.getContext());
    } catch (NullPointerException npe) {
      logMissingObjectWarning(scope, npe);
    } catch (RuntimeException re) {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
    // Because errors also yield false here and in the locked test, a failed lookup makes both
    // tests false at once.
    return false;
  }
  
}
