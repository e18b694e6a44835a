/*
 * Boolean template tag reporting the current PersonalDraft's isEmailReply flag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * PersonalDraft.isEmailReply()
 */
 public final class PersonalDraft_EmailReply extends BooleanTag {

  public PersonalDraft_EmailReply(Configuration config) {
    super(config);
  }

  @Override
  public final boolean isTrue(Scope scope) {
    // The draft is read inside the lambda, so nothing is looked up until
    // isTrueWithDefaultErrorHandling invokes it; false goes in as the helper's last argument.
    return isTrueWithDefaultErrorHandling(scope,
      () -> scope.getCurrent(PersonalDraft.class).isEmailReply(),
      false
    );
  }
}
