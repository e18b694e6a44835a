/*
 * Template tag that writes the id of the PersonalDraft current in the scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * PersonalDraft.getId()
 */
 public final class PersonalDraft_Id extends Tag {

  public PersonalDraft_Id(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, final PrintWriter out) {
    // getId's result is passed to the helper directly, with no String.valueOf wrapping as in the
    // edit target and owning id tags.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
    scope.getCurrent(PersonalDraft.class).getId()
    );
  }
}
