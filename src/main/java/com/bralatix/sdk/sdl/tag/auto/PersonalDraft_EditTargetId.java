/*
 * Template tag that writes the id of the current PersonalDraft's edit target as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * ID of the edit target entry.
 * PersonalDraft.getEditTargetId()
 */
 public final class PersonalDraft_EditTargetId extends Tag {

  public PersonalDraft_EditTargetId(Configuration config) {
    super(config);
  }

  @Override
  public final void eval(Scope scope, final PrintWriter out) {
    // String.valueOf never returns null for an object or primitive argument, so the helper always
    // receives a String here.
    writeNonEmptyWithDefaultErrorHandling(scope, out, () ->
    String.valueOf(scope.getCurrent(PersonalDraft.class).getEditTargetId())
    );
  }
}
