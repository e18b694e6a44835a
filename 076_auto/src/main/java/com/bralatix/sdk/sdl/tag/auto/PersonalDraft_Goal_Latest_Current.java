/*
 * Tests whether the latest form of the current personal draft's goal is current, and passes the
 * scope's context to both getLatest and isCurrent.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;

public final class PersonalDraft_Goal_Latest_Current extends BooleanTag
{
  public final boolean isTrue(com.bralatix.sdk.sdl.Scope scope)
  {
    try
    {
      // Unlike the Latest tag, a null latest value here throws NullPointerException, so it is
      // logged as a missing object and the test answers false.
      return ((com.bralatix.sdk.edit.PersonalDraft)scope.getVariable("current.PersonalDraft",com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getLatest(scope.getContext()).isCurrent(scope.getContext());
    }
    catch(NullPointerException npe)
    {
      logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
}
