/*
 * Template tag that writes the id of the current PersonalDraft's owning milestone as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * ID of the owning milestone.
 * PersonalDraft.getOwningMilestoneId()
 */
 public final class PersonalDraft_OwningMilestoneId extends Tag {

  public PersonalDraft_OwningMilestoneId(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, final PrintWriter out) {
    // getOwningMilestoneId takes no load request, unlike getOwningMilestone; String.valueOf never
    // returns null, so the helper always receives a String.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
    String.valueOf(scope.getCurrent(PersonalDraft.class).getOwningMilestoneId())
    );
  }
}
