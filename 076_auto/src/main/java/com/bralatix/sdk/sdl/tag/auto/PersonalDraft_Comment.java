/*
 * Answers whether the draft in the "current.PersonalDraft" scope variable is a comment draft.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_Comment
    extends BooleanTag
{
  public final boolean isTrue(Scope scope)
  {
    try
    {
      return scope.getVariable("current.PersonalDraft", PersonalDraft.class)
          .isComment();
    }
    catch(NullPointerException e)
    {
      logMissingObjectWarning(scope, e);
    }
    catch(RuntimeException e)
    {
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    // A missing draft or an unexpected runtime error is logged and yields false instead of failing
    // the template.
    return false;
  }
}
