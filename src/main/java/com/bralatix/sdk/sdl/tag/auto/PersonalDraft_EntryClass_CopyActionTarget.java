/*
 * Boolean template tag reporting isCopyActionTarget of the current PersonalDraft's EntryClass.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * EntryClass.isCopyActionTarget()
 */
 public final class PersonalDraft_EntryClass_CopyActionTarget extends BooleanTag {

  public PersonalDraft_EntryClass_CopyActionTarget(Configuration config) {
    super(config);
  }

  @Override
  public final boolean isTrue(Scope scope) {
    // If getEntryClass returns null, the chained call throws NullPointerException inside the
    // lambda, during the helper's call; false is the helper's last argument.
    return isTrueWithDefaultErrorHandling(scope,
      () -> scope.getCurrent(PersonalDraft.class).getEntryClass().isCopyActionTarget(),
      false
    );
  }
}
