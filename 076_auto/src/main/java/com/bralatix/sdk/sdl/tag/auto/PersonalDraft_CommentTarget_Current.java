/*
 * Answers whether the current PersonalDraft's comment target is current in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_CommentTarget_Current
    extends BooleanTag
{
  public final boolean isTrue(Scope scope)
  {
    try
    {
      // A draft without a comment target throws a NullPointerException at isCurrent, so the catch
      // below logs it and the method returns false.
      return scope.getVariable("current.PersonalDraft", PersonalDraft.class)
          .getCommentTarget().isCurrent(scope.getContext());
    }
    catch(NullPointerException e)
    {
      logMissingObjectWarning(scope, e);
    }
    catch(RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
}
