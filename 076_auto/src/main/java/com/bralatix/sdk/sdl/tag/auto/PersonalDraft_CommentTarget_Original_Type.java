/*
 * Writes the type of the comment target's original for the current personal draft, converted to
 * text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PersonalDraft_CommentTarget_Original_Type extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws java.io.IOException {
    try {
      write_if_not_null(out, String.valueOf(((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getCommentTarget().getOriginal().getType()));
    } catch (NullPointerException e) {
      // This tag will evaluate to an empty string
      logMissingObjectWarning(scope, e);
    } catch (RuntimeException e) {
      // Failures other than a null link, such as a failed cast, are logged here instead of as a
      // missing object.
      this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
