/*
 * Tests whether the entry of the current personal draft's goal is locked, evaluated with the
 * scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;

public final class PersonalDraft_Goal_EntryLocked extends BooleanTag
{
  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope)
  {
    try
    {
      return ((com.bralatix.sdk.edit.PersonalDraft)scope.getVariable("current.PersonalDraft",com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().isEntryLocked(scope.getContext());
    }
    catch(NullPointerException npe)
    {
      logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
    // A failure answers false here, so a missing draft reads as unlocked to this tag.
    return false;
  }
}
