/*
 * Writes the indefinite singular display text of the current personal draft's entry class, or logs
 * a warning when the draft or entry class is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Tag;

public final class PersonalDraft_EntryClass_DisplayTextSingularIndefinite extends Tag
{
  public final void eval(
    com.bralatix.sdk.sdl.Scope scope,
    java.io.PrintWriter out)
    throws java.io.IOException
  {
    try
    {
      write_if_not_null(
        out,
        ((com.bralatix.sdk.edit.PersonalDraft)scope.getVariable("current.PersonalDraft",com.bralatix.sdk.edit.PersonalDraft.class)).getEntryClass().getDisplayTextSingularIndefinite());
    }
    catch(NullPointerException npe)
    {
      logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      // Any other runtime failure, such as a ClassCastException from the draft cast, is logged
      // with a generic message and nothing is written.
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
  }
}
