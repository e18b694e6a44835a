/*
 * Template tag that writes the id of the current PersonalDraft's owning goal as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * ID of the owning goal.
 * PersonalDraft.getOwningGoalId()
 */
 public final class PersonalDraft_OwningGoalId extends Tag {

  public PersonalDraft_OwningGoalId(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, final PrintWriter out) {
    // No load request is passed here, unlike the owning-goal entry tag; String.valueOf never
    // returns null, so the helper always receives a String.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
    String.valueOf(scope.getCurrent(PersonalDraft.class).getOwningGoalId())
    );
  }
}
