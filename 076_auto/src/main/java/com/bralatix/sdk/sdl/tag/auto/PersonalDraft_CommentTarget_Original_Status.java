/*
 * Writes the status of the comment target's original, evaluated in the scope's context, for the
 * current personal draft, converted to text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PersonalDraft_CommentTarget_Original_Status extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws java.io.IOException {
    try {
      // The context comes from the same scope as the draft, so both reflect this one evaluation.
      write_if_not_null(out, String.valueOf(((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getCommentTarget().getOriginal().getStatus(scope.getContext())));
    } catch (NullPointerException e) {
      // This tag will evaluate to an empty string
      logMissingObjectWarning(scope, e);
    } catch (RuntimeException e) {
      this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
