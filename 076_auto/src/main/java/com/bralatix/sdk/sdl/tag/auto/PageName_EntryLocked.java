/*
 * Boolean test returning isEntryLocked of the PageName under "current.PageName".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageName_EntryLocked extends BooleanTag {

  @Override
  public final boolean isTrue (final Scope scope) {
    try {
      return ((PageName)scope.getVariable("current.PageName", PageName.class))
        .isEntryLocked();
    } catch (NullPointerException ex) {
      logMissingObjectWarning(scope, ex);
    } catch (RuntimeException ex) {
      logWarning(scope, ex, "Unexpected SDL tag evaluation error");
    }
    // Reached only through a catch; EntryUnlocked also returns false on failure, so both tests can
    // be false together.
    return false;
  }
}
