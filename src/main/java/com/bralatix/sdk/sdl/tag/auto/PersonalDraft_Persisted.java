/*
 * Boolean template tag reporting the current PersonalDraft's isPersisted flag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * PersonalDraft.isPersisted()
 */
 public final class PersonalDraft_Persisted extends BooleanTag {

  public PersonalDraft_Persisted(Configuration config) {
    super(config);
  }

  @Override
  public final boolean isTrue(Scope scope) {
    // isTrue returns the helper's result directly; the draft is read inside the lambda, with false
    // given as the helper's final argument.
    return isTrueWithDefaultErrorHandling(scope,
      () -> scope.getCurrent(PersonalDraft.class).isPersisted(),
      false
    );
  }
}
