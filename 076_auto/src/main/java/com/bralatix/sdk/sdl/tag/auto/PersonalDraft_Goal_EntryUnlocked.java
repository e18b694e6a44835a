/*
 * Tests whether the entry of the current personal draft's goal is unlocked, using a separate call
 * rather than negating the locked check.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;

public final class PersonalDraft_Goal_EntryUnlocked extends BooleanTag
{
  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope)
  {
    try
    {
      return ((com.bralatix.sdk.edit.PersonalDraft)scope.getVariable("current.PersonalDraft",com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().isEntryUnlocked(scope.getContext());
    }
    catch(NullPointerException npe)
    {
      logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
    // Because both lock tags fall back to false, a failed lookup makes the locked and unlocked
    // tags both false at once.
    return false;
  }
}
