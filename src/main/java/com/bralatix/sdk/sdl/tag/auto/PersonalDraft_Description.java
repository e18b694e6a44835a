/*
 * Template tag that writes the description of the current PersonalDraft, taken from the scope, to
 * the page output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The description value.
 * PersonalDraft.getDescription()
 */
 public final class PersonalDraft_Description extends Tag {

  public PersonalDraft_Description(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, final PrintWriter out) {
    // The getter's result goes straight to the write helper with no conversion, unlike the id tags
    // that wrap their value in String.valueOf.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
    scope.getCurrent(PersonalDraft.class).getDescription()
    );
  }
}
