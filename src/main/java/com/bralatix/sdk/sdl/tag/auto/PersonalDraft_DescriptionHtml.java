/*
 * Template tag that writes the HTML form of the current PersonalDraft's description to the output
 * writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The description value as HTML.
 * PersonalDraft.getDescriptionHtml()
 */
 public final class PersonalDraft_DescriptionHtml extends Tag {

  public PersonalDraft_DescriptionHtml(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, final PrintWriter out) {
    // scope.getCurrent picks the PersonalDraft by class, so this tag depends on a draft being
    // current in the scope when it is evaluated.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
    scope.getCurrent(PersonalDraft.class).getDescriptionHtml()
    );
  }
}
