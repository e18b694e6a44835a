/*
 * Template tag that writes the indefinite singular display text of the current PersonalDraft's
 * EntryClass to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * EntryClass.getDisplayTextSingularIndefinite()
 */
 public final class PersonalDraft_EntryClass_DisplayTextSingularIndefinite extends Tag {

  public PersonalDraft_EntryClass_DisplayTextSingularIndefinite(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, final PrintWriter out) {
    // The tag keeps no fields, so each evaluation asks the scope for the draft and calls
    // getEntryClass again.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
    scope.getCurrent(PersonalDraft.class).getEntryClass().getDisplayTextSingularIndefinite()
    );
  }
}
