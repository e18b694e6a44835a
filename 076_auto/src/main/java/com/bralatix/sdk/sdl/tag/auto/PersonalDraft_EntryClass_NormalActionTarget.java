/*
 * Tests whether the current personal draft's entry class is a normal action target, for use as a
 * template condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;

public final class PersonalDraft_EntryClass_NormalActionTarget extends BooleanTag
{
  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope)
  {
    try
    {
      return ((com.bralatix.sdk.edit.PersonalDraft)scope.getVariable("current.PersonalDraft",com.bralatix.sdk.edit.PersonalDraft.class)).getEntryClass().isNormalActionTarget();
    }
    catch(NullPointerException npe)
    {
      logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
    // The method falls through to this line after either handler has logged an error, so a failed
    // check counts as not a target.
    return false;
  }
}
