/*
 * Template tag that writes the short display name of the EntryClass belonging to the current
 * PersonalDraft.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * EntryClass.getShortDisplayName()
 */
 public final class PersonalDraft_EntryClass_ShortDisplayName extends Tag {

  public PersonalDraft_EntryClass_ShortDisplayName(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, final PrintWriter out) {
    // A null EntryClass makes the chained getShortDisplayName call throw NullPointerException when
    // the helper runs the lambda, not before eval hands it over.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
    scope.getCurrent(PersonalDraft.class).getEntryClass().getShortDisplayName()
    );
  }
}
