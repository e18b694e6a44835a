/*
 * Tests whether the comment target's original is published in the scope's context for the current
 * personal draft; lookup failures yield false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_CommentTarget_Original_Published extends BooleanTag {

  public final boolean isTrue(Scope scope) {
    try {
      // A missing draft surfaces as the NullPointerException handled just below.
      return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getCommentTarget().getOriginal().isPublished(scope.getContext());
    } catch (NullPointerException e) {
    // This tag will be false
    logMissingObjectWarning(scope, e);
    } catch (RuntimeException e) {
      this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
}
