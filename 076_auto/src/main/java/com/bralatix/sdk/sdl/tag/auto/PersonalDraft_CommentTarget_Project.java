/*
 * Supplies the project of the current personal draft's comment target to the ProjectTag base, or
 * null when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class PersonalDraft_CommentTarget_Project extends ProjectTag {

  protected final Project getProject(Scope scope) {
    try {
      // A null project from getProject is returned as is, without passing through the warning
      // handlers.
      return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getCommentTarget().getProject();
    } catch (NullPointerException e) {
      // This tag will return null
      logMissingObjectWarning(scope, e);
    } catch (RuntimeException e) {
      this.logWarning(scope, e, "Unexpected SDL tag evaluation error");
    }
    return null;
  }
}
