/*
 * Writes the name of the current personal draft's entry class, and reports null links in the chain
 * as a missing-object warning.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Tag;

public final class PersonalDraft_EntryClass_Name extends Tag
{
  public final void eval(
    com.bralatix.sdk.sdl.Scope scope,
    java.io.PrintWriter out)
    throws java.io.IOException
  {
    try
    {
      // If the scope holds something other than a PersonalDraft, the cast fails and the second
      // handler logs the error.
      write_if_not_null(
        out,
        ((com.bralatix.sdk.edit.PersonalDraft)scope.getVariable("current.PersonalDraft",com.bralatix.sdk.edit.PersonalDraft.class)).getEntryClass().getName());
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
