/*
 * Entry tag that supplies the goal owning the current PersonalDraft as its single entry, loading
 * it through the draft with the target load request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * PersonalDraft.getOwningGoal(CJournalRequest)
 */
 public final class PersonalDraft_OwningGoal extends AbstractNormalEntryTag {

  public PersonalDraft_OwningGoal(Configuration config) {
    super(config);
  }

  @Override
  protected final Entry getSingleEntry(Scope scope, CJournalRequest localLoadRequest, CJournalRequest targetLoadRequest) throws AuthenticationException, JournalException {
    // getOwningGoal runs inside the lambda passed to
    // applyLoaderWithDefaultUnexpectedErrorHandling, whose result is returned as is;
    // getSingleEntry declares AuthenticationException and JournalException, so its callers must
    // handle both.
    return applyLoaderWithDefaultUnexpectedErrorHandling(scope, () ->
    scope.getCurrent(PersonalDraft.class).getOwningGoal(targetLoadRequest)
    );
  }
}
