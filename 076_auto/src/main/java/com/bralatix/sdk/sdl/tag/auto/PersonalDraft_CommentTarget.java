/*
 * Writes the comment target of the PersonalDraft stored in the scope as "current.PersonalDraft"
 * into the template output, and turns lookup failures into logged warnings instead of exceptions.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_CommentTarget
    extends Tag
{
  public final void eval(Scope scope, PrintWriter out)
      throws IOException
  {
    try
    {
      final PersonalDraft personalDraft = scope.getVariable("current.PersonalDraft", PersonalDraft.class);
      // A draft without a target passes null through, so nothing is written.
      write_if_not_null(out, personalDraft.getCommentTarget());
    }
    catch(NullPointerException e)
    {
      // If the draft is null, the call on it throws and lands here, so the tag writes no value.
      logMissingObjectWarning(scope, e);
    }
    catch(RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
