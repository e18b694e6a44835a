/*
 * Template tag that writes the name of the EntryClass of the PersonalDraft current in the scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * EntryClass.getName()
 */
 public final class PersonalDraft_EntryClass_Name extends Tag {

  public PersonalDraft_EntryClass_Name(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, final PrintWriter out) {
    // The lookup chain matches the other EntryClass tags; only the final getter, getName, differs.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
    scope.getCurrent(PersonalDraft.class).getEntryClass().getName()
    );
  }
}
