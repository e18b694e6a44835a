/*
 * Template tag that writes the display name of the current PersonalDraft's EntryClass.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * EntryClass.getDisplayName()
 */
 public final class PersonalDraft_EntryClass_DisplayName extends Tag {

  public PersonalDraft_EntryClass_DisplayName(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, final PrintWriter out) {
    // The value is reached in two steps, draft then entry class, both inside the lambda, so a null
    // entry class raises NullPointerException when the helper invokes it.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
    scope.getCurrent(PersonalDraft.class).getEntryClass().getDisplayName()
    );
  }
}
