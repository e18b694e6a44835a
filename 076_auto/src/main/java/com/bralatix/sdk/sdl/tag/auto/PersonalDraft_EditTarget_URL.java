/*
 * Writes the URL of the current personal draft's edit target, built with the scope's current URL
 * generator, to the output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Tag;

public final class PersonalDraft_EditTarget_URL extends Tag
{
  public final void eval(
    com.bralatix.sdk.sdl.Scope scope,
    java.io.PrintWriter out)
    throws java.io.IOException
  {
    try
    {
      // The URL is passed on directly without String.valueOf, so a null URL reaches
      // write_if_not_null unchanged.
      write_if_not_null(
        out,
        ((com.bralatix.sdk.edit.PersonalDraft)scope.getVariable("current.PersonalDraft",com.bralatix.sdk.edit.PersonalDraft.class)).getEditTarget().getURL(scope.getCurrentUrlGenerator()));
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
