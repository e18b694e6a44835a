/*
 * Writes the DOM id of the current personal draft's goal to the output, and logs any failure
 * instead of throwing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Tag;

public final class PersonalDraft_Goal_DomId extends Tag
{
  public final void eval(
    com.bralatix.sdk.sdl.Scope scope,
    java.io.PrintWriter out)
    throws java.io.IOException
  {
    try
    {
      // Unlike the Id and Fqid tags, this passes the value directly without String.valueOf, so a
      // null DOM id is not turned into text.
      write_if_not_null(
        out,
        ((com.bralatix.sdk.edit.PersonalDraft)scope.getVariable("current.PersonalDraft",com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getDomId());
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
