/*
 * Template tag that writes the content snippet HTML text of the PersonalDraft current in the scope
 * to the output writer, through the base class's non-empty write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * PersonalDraft.getContentSnippetHtmlText()
 */
 public final class PersonalDraft_ContentSnippetHtmlText extends Tag {

  public PersonalDraft_ContentSnippetHtmlText(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, final PrintWriter out) {
    // The draft is fetched inside the lambda, so the lookup runs only when the helper calls it.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
    scope.getCurrent(PersonalDraft.class).getContentSnippetHtmlText()
    );
  }
}
