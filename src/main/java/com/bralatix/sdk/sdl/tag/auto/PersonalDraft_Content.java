/*
 * Renders the content of the PersonalDraft in the current scope by handing a supplier to the
 * inherited write helper, which decides what is written and how errors are handled.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * PersonalDraft.getContent()
 */
 public final class PersonalDraft_Content extends Tag {

  /**
   * Keeps no state of its own; the configuration goes only to the base tag.
   */
  public PersonalDraft_Content(Configuration config) {
    super(config);
  }

  /**
   * The draft is looked up inside the supplier, so the lookup happens only when the helper invokes
   * it.
   */
  @Override
  public final void eval(Scope scope, final PrintWriter out) {
    // Any failure is left to the default error handling.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
    scope.getCurrent(PersonalDraft.class).getContent()
    );
  }
}
