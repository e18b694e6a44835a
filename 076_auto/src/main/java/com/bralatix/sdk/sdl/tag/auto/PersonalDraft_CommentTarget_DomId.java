/*
 * Writes the DOM id of the current PersonalDraft's comment target.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_CommentTarget_DomId
    extends Tag
{
  public final void eval(Scope scope, PrintWriter out)
      throws IOException
  {
    try
    {
      write_if_not_null(out, scope.getVariable(
          "current.PersonalDraft", PersonalDraft.class
      ).getCommentTarget().getDomId());
    }
    catch(NullPointerException e)
    {
      // A missing draft or a null comment target throws before the write and is logged as a
      // missing object.
      logMissingObjectWarning(scope, e);
    }
    catch(RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
