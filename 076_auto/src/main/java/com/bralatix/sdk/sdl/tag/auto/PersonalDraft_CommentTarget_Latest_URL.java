/*
 * Renders the URL of the latest version of the current personal draft's comment target, built by
 * the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class PersonalDraft_CommentTarget_Latest_URL extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws java.io.IOException {
    // A null returned anywhere in the chain, including from the draft lookup, throws the
    // NullPointerException handled below.
    try {
      write_if_not_null(out, ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getCommentTarget().getLatest(scope.getContext()).getURL(scope.getCurrentUrlGenerator()));
    } catch (NullPointerException e) {
      // This tag will evaluate to an empty string
      logMissingObjectWarning(scope, e);
    } catch (RuntimeException e) {
      this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
  }
}
