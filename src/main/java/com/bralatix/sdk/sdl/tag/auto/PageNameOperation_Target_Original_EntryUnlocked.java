/*
 * Answers whether the entry of the current PageNameOperation target's original is unlocked, via
 * isEntryUnlocked with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_Target_Original_EntryUnlocked extends BooleanTag {
  public PageNameOperation_Target_Original_EntryUnlocked(Configuration configuration) {
      super(configuration);
  }

  public final boolean isTrue(final Scope scope) {
    try {
    return scope
      .getVariable("current.PageNameOperation",PageNameOperation.class)
      .getTarget().getOriginal().isEntryUnlocked(scope.getContext());
    } catch (final java.lang.NullPointerException e) {
      logMissingObjectWarning(scope,e);
    } catch (final RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }

    // Because failure yields false here and in EntryLocked too, the two tags are not guaranteed to
    // be opposites; a failed lookup makes both false.
    return false;
  }
}
