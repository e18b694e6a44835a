/*
 * Writes the type of the current personal draft's edit target as text, and logs missing objects
 * and other runtime errors instead of propagating them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Tag;

public final class PersonalDraft_EditTarget_Type extends Tag
{
  public final void eval(
    com.bralatix.sdk.sdl.Scope scope,
    java.io.PrintWriter out)
    throws java.io.IOException
  {
    try
    {
      // A null draft or edit target raises NullPointerException while the argument is built, so
      // nothing is written and the first handler reports a missing object.
      write_if_not_null(
        out,
        String.valueOf(((com.bralatix.sdk.edit.PersonalDraft)scope.getVariable("current.PersonalDraft",com.bralatix.sdk.edit.PersonalDraft.class)).getEditTarget().getType()));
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
