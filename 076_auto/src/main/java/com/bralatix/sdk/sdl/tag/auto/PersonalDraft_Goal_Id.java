/*
 * Writes the id of the current personal draft's goal as text, converting it with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Tag;

public final class PersonalDraft_Goal_Id extends Tag
{
  public final void eval(
    com.bralatix.sdk.sdl.Scope scope,
    java.io.PrintWriter out)
    throws java.io.IOException
  {
    try
    {
      // If the id is a primitive number, String.valueOf renders it in decimal, so an id of 42 is
      // written as "42".
      write_if_not_null(
        out,
        String.valueOf(((com.bralatix.sdk.edit.PersonalDraft)scope.getVariable("current.PersonalDraft",com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getId()));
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
