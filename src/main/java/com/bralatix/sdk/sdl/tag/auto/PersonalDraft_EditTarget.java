/*
 * Entry tag that supplies the entry the current PersonalDraft edits as its single entry, loading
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
 * PersonalDraft.getEditTarget(CJournalRequest)
 */
 public final class PersonalDraft_EditTarget extends AbstractNormalEntryTag {

  public PersonalDraft_EditTarget(Configuration config) {
    super(config);
  }

  @Override
  protected final Entry getSingleEntry(Scope scope, CJournalRequest localLoadRequest, CJournalRequest targetLoadRequest) throws AuthenticationException, JournalException {
    // The load runs inside the lambda given to applyLoaderWithDefaultUnexpectedErrorHandling, and
    // that helper's result is returned as is; getSingleEntry declares AuthenticationException and
    // JournalException, so its callers must handle both.
    return applyLoaderWithDefaultUnexpectedErrorHandling(scope, () ->
    scope.getCurrent(PersonalDraft.class).getEditTarget(targetLoadRequest)
    );
  }
}
