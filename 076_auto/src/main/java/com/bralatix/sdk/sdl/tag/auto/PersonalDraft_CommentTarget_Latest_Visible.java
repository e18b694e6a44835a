/*
 * Reports whether the latest version of the current personal draft's comment target is visible in
 * the scope's context, answering false whenever the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_CommentTarget_Latest_Visible extends BooleanTag {

  public final boolean isTrue(Scope scope) {
    try {
      return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getCommentTarget().getLatest(scope.getContext()).isVisible(scope.getContext());
    } catch (NullPointerException e) {
    // This tag will be false
    logMissingObjectWarning(scope, e);
    } catch (RuntimeException e) {
      this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    // Reached only after a caught exception, since the try block otherwise returns.
    return false;
  }
}
