package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;
import java.util.Objects;

/**
 * ID of the comment target entry.
 * PersonalDraft.getCommentTargetId()
 */
 public final class PersonalDraft_CommentTargetId extends Tag {

  public PersonalDraft_CommentTargetId(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, final PrintWriter out) {
    // Objects.toString turns the id into text, so a null id becomes an empty string and is
    // skipped as empty.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
    Objects.toString(scope.getCurrent(PersonalDraft.class).getCommentTargetId(), "")
    );
  }
}
