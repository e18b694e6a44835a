/*
 * Boolean template tag reporting isNormalActionTarget of the current PersonalDraft's EntryClass.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * EntryClass.isNormalActionTarget()
 */
 public final class PersonalDraft_EntryClass_NormalActionTarget extends BooleanTag {

  public PersonalDraft_EntryClass_NormalActionTarget(Configuration config) {
    super(config);
  }

  @Override
  public final boolean isTrue(Scope scope) {
    // The check mirrors the copy-action tag with a different EntryClass flag; the lambda defers
    // both the draft lookup and the flag read until the helper calls it.
    return isTrueWithDefaultErrorHandling(scope,
      () -> scope.getCurrent(PersonalDraft.class).getEntryClass().isNormalActionTarget(),
      false
    );
  }
}
