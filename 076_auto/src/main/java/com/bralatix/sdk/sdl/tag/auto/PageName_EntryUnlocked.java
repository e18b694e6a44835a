/*
 * Boolean test returning isEntryUnlocked of the PageName under "current.PageName".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageName_EntryUnlocked extends BooleanTag {

  @Override
  public final boolean isTrue (final Scope scope) {
    try {
      return ((PageName)scope.getVariable("current.PageName", PageName.class))
        .isEntryUnlocked();
    } catch (NullPointerException ex) {
      logMissingObjectWarning(scope, ex);
    } catch (RuntimeException ex) {
      logWarning(scope, ex, "Unexpected SDL tag evaluation error");
    }
    // Failures give false, not the negation of the locked test, so a missing PageName reads as
    // neither locked nor unlocked.
    return false;
  }
}
