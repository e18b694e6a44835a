/*
 * Entry class tag that gives the EntryClassTag base the EntryClass of the current PersonalDraft.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.EntryClassTag;

/**
 * PersonalDraft.getEntryClass()
 */
 public final class PersonalDraft_EntryClass extends EntryClassTag {

  public PersonalDraft_EntryClass(Configuration config) {
    super(config);
  }

  @Override
  protected final EntryClass getEntryClass(Scope scope) {
    // The EntryClass comes straight from the draft's getter through
    // getObjectWithDefaultErrorHandling, with null as that helper's final argument.
    return getObjectWithDefaultErrorHandling(scope, () ->
    scope.getCurrent(PersonalDraft.class).getEntryClass(), null
    );
  }
}
