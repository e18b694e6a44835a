/*
 * Entry tag that supplies the milestone owning the current PersonalDraft as its single entry,
 * loading it through the draft.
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
 * PersonalDraft.getOwningMilestone(CJournalRequest)
 */
 public final class PersonalDraft_OwningMilestone extends AbstractNormalEntryTag {

  public PersonalDraft_OwningMilestone(Configuration config) {
    super(config);
  }

  @Override
  protected final Entry getSingleEntry(Scope scope, CJournalRequest localLoadRequest, CJournalRequest targetLoadRequest) throws AuthenticationException, JournalException {
    // targetLoadRequest is forwarded to getOwningMilestone; the lambda defers the load until
    // applyLoaderWithDefaultUnexpectedErrorHandling calls it, and that helper's result is returned
    // as is, with both checked exceptions declared on getSingleEntry left to its callers.
    return applyLoaderWithDefaultUnexpectedErrorHandling(scope, () ->
    scope.getCurrent(PersonalDraft.class).getOwningMilestone(targetLoadRequest)
    );
  }
}
