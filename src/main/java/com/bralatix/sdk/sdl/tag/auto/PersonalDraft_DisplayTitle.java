/*
 * Template tag that writes the display title of the PersonalDraft current in the scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * PersonalDraft.getDisplayTitle()
 */
 public final class PersonalDraft_DisplayTitle extends Tag {

  public PersonalDraft_DisplayTitle(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, final PrintWriter out) {
    // Both the scope lookup and the getter run inside the lambda, so an exception from either is
    // raised during the helper's call.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
    scope.getCurrent(PersonalDraft.class).getDisplayTitle()
    );
  }
}
