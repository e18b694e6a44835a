/*
 * Entries tag whose entry set is the current PersonalDraft's email reply targets, loaded through
 * the draft.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;

/**
 * PersonalDraft.getEmailReplyTargets(CJournalRequest)
 */
 public final class PersonalDraft_EmailReplyTargets extends Entries {

  public PersonalDraft_EmailReplyTargets(Configuration config) {
    super(config);
  }

  @Override
  protected final EntrySet getEntrySet(Scope scope, CJournalRequest localLoadRequest, CJournalRequest targetLoadRequest) {
    // Only targetLoadRequest reaches the draft; null is the helper's last argument, and
    // getEntrySet returns the helper's result unchanged.
    return getObjectWithDefaultErrorHandling(scope, () ->
    scope.getCurrent(PersonalDraft.class).getEmailReplyTargets(targetLoadRequest), null
    );
  }
}
