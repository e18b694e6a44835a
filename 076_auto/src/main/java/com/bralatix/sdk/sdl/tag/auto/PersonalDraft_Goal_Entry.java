/*
 * Writes the entry of the current personal draft's goal as text, using String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Tag;

public final class PersonalDraft_Goal_Entry extends Tag
{
  public final void eval(
    com.bralatix.sdk.sdl.Scope scope,
    java.io.PrintWriter out)
    throws java.io.IOException
  {
    try
    {
      // A null entry is written as the text "null", while a null draft or goal still throws and is
      // logged as a missing object.
      write_if_not_null(
        out,
        String.valueOf(((com.bralatix.sdk.edit.PersonalDraft)scope.getVariable("current.PersonalDraft",com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getEntry()));
    }
    catch(NullPointerException npe)
    {
      logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
  }
}
