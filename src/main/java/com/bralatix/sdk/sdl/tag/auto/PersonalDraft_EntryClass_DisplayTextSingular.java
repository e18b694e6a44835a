/*
 * Template tag that writes the singular display text of the EntryClass belonging to the
 * PersonalDraft current in the scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * EntryClass.getDisplayTextSingular()
 */
 public final class PersonalDraft_EntryClass_DisplayTextSingular extends Tag {

  public PersonalDraft_EntryClass_DisplayTextSingular(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, final PrintWriter out) {
    // The whole chain from scope to getDisplayTextSingular sits in the lambda given to
    // writeNonEmptyWithDefaultErrorHandling, so nothing is evaluated before that helper calls it.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
    scope.getCurrent(PersonalDraft.class).getEntryClass().getDisplayTextSingular()
    );
  }
}
