/*
 * Tests whether the project of the current personal draft's comment target is active; this call
 * takes no context, and failures yield false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_CommentTarget_Project_Active extends BooleanTag {

  public final boolean isTrue(Scope scope) {
    try {
      return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getCommentTarget().getProject().isActive();
    } catch (NullPointerException e) {
    // This tag will be false
    logMissingObjectWarning(scope, e);
    } catch (RuntimeException e) {
      this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    // Both handlers only log, so the boolean result always comes from this return.
    return false;
  }
}
