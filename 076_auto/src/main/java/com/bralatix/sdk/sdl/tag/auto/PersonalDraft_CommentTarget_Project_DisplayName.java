/*
 * Writes the display name of the project belonging to the current personal draft's comment target,
 * passing the value directly to write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PersonalDraft_CommentTarget_Project_DisplayName extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws java.io.IOException {
    try {
      write_if_not_null(out, ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getCommentTarget().getProject().getDisplayName());
    } catch (NullPointerException e) {
      // This tag will evaluate to an empty string
      logMissingObjectWarning(scope, e);
    } catch (RuntimeException e) {
      // Non-null runtime failures are logged here, while an IOException from writing still
      // propagates to the caller.
      this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
