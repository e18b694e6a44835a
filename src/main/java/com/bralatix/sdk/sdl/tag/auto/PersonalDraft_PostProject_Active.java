/*
 * Boolean template tag reporting whether the current PersonalDraft's post project is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Project.isActive()
 */
 public final class PersonalDraft_PostProject_Active extends BooleanTag {

  public PersonalDraft_PostProject_Active(Configuration config) {
    super(config);
  }

  @Override
  public final boolean isTrue(Scope scope) {
    // A null post project makes the chained isActive call throw NullPointerException when the
    // helper invokes the lambda; false is the helper's final argument.
    return isTrueWithDefaultErrorHandling(scope,
      () -> scope.getCurrent(PersonalDraft.class).getPostProject().isActive(),
      false
    );
  }
}
