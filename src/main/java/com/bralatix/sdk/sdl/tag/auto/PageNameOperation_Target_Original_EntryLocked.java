/*
 * Answers whether the entry of the target's original for the current PageNameOperation is locked,
 * asked through isEntryLocked with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_Target_Original_EntryLocked extends BooleanTag {
  public PageNameOperation_Target_Original_EntryLocked(Configuration configuration) {
      super(configuration);
  }

  public final boolean isTrue(final Scope scope) {
    try {
    return scope
      .getVariable("current.PageNameOperation",PageNameOperation.class)
      .getTarget().getOriginal().isEntryLocked(scope.getContext());
    } catch (final java.lang.NullPointerException e) {
      logMissingObjectWarning(scope,e);
    } catch (final RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }

    // Both catches lead here, so failure reads as not locked; EntryUnlocked likewise returns
    // false, so the two can be false together.
    return false;
  }
}
