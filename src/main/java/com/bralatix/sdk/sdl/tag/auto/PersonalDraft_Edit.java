/*
 * Boolean template tag reporting the current PersonalDraft's isEdit flag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * PersonalDraft.isEdit()
 */
 public final class PersonalDraft_Edit extends BooleanTag {

  public PersonalDraft_Edit(Configuration config) {
    super(config);
  }

  @Override
  public final boolean isTrue(Scope scope) {
    // The helper receives the check as a lambda and false as its last argument, and isTrue returns
    // whatever the helper returns.
    return isTrueWithDefaultErrorHandling(scope,
      () -> scope.getCurrent(PersonalDraft.class).isEdit(),
      false
    );
  }
}
