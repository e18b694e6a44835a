/*
 * Writes the original of the comment target's original for the current personal draft, two
 * getOriginal steps deep, converted to text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PersonalDraft_CommentTarget_Original_Original extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws java.io.IOException {
    try {
      // A null from the first getOriginal throws here; a null from the second reaches
      // String.valueOf instead.
      write_if_not_null(out, String.valueOf(((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getCommentTarget().getOriginal().getOriginal()));
    } catch (NullPointerException e) {
      // This tag will evaluate to an empty string
      logMissingObjectWarning(scope, e);
    } catch (RuntimeException e) {
      this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
