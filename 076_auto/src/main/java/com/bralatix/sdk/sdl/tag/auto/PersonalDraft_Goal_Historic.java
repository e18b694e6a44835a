/*
 * Tests whether the current personal draft's goal is historic in the scope's context, for use as a
 * template condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;

public final class PersonalDraft_Goal_Historic extends BooleanTag
{
  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope)
  {
    try
    {
      return ((com.bralatix.sdk.edit.PersonalDraft)scope.getVariable("current.PersonalDraft",com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().isHistoric(scope.getContext());
    }
    catch(NullPointerException npe)
    {
      logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
    // The method reaches this line only after a handler has logged an error, so a failure counts
    // as not historic.
    return false;
  }
}
