/*
 * Tests whether the current personal draft's edit target is visible in the scope's context, so
 * templates can use it as a condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;

public final class PersonalDraft_EditTarget_Visible extends BooleanTag
{
  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope)
  {
    try
    {
      return ((com.bralatix.sdk.edit.PersonalDraft)scope.getVariable("current.PersonalDraft",com.bralatix.sdk.edit.PersonalDraft.class)).getEditTarget().isVisible(scope.getContext());
    }
    catch(NullPointerException npe)
    {
      logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
    // This line is reached only after a handler has logged an error, so any failure reads as not
    // visible.
    return false;
  }
}
