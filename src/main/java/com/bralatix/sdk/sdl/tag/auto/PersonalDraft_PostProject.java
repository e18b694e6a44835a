/*
 * Project tag that gives AbstractProjectTag the current PersonalDraft's post project through the
 * getProject override.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * PersonalDraft.getPostProject()
 */
 public final class PersonalDraft_PostProject extends AbstractProjectTag {

  public PersonalDraft_PostProject(Configuration config) {
    super(config);
  }

  @Override
  protected final Project getProject(Scope scope) {
    // getPostProject takes no arguments, and its result comes back through
    // getObjectWithDefaultErrorHandling, which receives null as its last argument.
    return getObjectWithDefaultErrorHandling(scope, () ->
    scope.getCurrent(PersonalDraft.class).getPostProject(), null
    );
  }
}
