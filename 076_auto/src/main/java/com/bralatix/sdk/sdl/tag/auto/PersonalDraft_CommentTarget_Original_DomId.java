/*
 * Writes the DOM id of the comment target's original for the current personal draft, passing the
 * value straight to write_if_not_null without conversion.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PersonalDraft_CommentTarget_Original_DomId extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws java.io.IOException {
    try {
      write_if_not_null(out, ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getCommentTarget().getOriginal().getDomId());
    } catch (NullPointerException e) {
      // This tag will evaluate to an empty string
      logMissingObjectWarning(scope, e);
    } catch (RuntimeException e) {
      // Any other runtime failure, such as a bad cast, is logged here, with no fallback output.
      this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
