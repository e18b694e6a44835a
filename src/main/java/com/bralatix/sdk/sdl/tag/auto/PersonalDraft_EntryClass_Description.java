/*
 * Writes the description of the entry class of the scope's current.PersonalDraft variable to the
 * output, and logs a warning instead of failing when evaluation throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Tag;

public final class PersonalDraft_EntryClass_Description extends Tag
{
  public PersonalDraft_EntryClass_Description(Configuration configuration) {
      super(configuration);
  }

  public final void eval(
    com.bralatix.sdk.sdl.Scope scope,
    java.io.PrintWriter out)
    throws java.io.IOException
  {
    try
    {
      write_if_not_null(
        out,
        scope.getVariable("current.PersonalDraft",com.bralatix.sdk.edit.PersonalDraft.class).getEntryClass().getDescription());
    }
    catch(NullPointerException npe)
    {
      // A null variable or entry class in the call chain lands here and is logged as a missing
      // object, apart from other runtime errors.
      logMissingObjectWarning(scope, npe);
    }
    catch(RuntimeException re)
    {
      logWarning(scope, re, "Unexpected SDL tag evaluation error");
    }
  }
}
