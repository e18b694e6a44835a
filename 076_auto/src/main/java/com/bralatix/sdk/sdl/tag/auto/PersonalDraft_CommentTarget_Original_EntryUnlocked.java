/*
 * Tests whether the entry of the comment target's original is unlocked in the scope's context for
 * the current personal draft; failures yield false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_CommentTarget_Original_EntryUnlocked extends BooleanTag {

  public final boolean isTrue(Scope scope) {
    try {
      // Computed by its own call rather than by negating the locked check, so both tags read false
      // after a failed lookup.
      return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getCommentTarget().getOriginal().isEntryUnlocked(scope.getContext());
    } catch (NullPointerException e) {
    // This tag will be false
    logMissingObjectWarning(scope, e);
    } catch (RuntimeException e) {
      this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
}
