/*
 * Supplies the entry holding the current attachment's description to the AbstractNormalEntryTag
 * base, which calls getSingleEntry with a journal request and a template request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * SDL: &lt;attachment:descriptionEntry/&gt;
 */
public final class Attachment_DescriptionEntry extends AbstractNormalEntryTag
{
    public Attachment_DescriptionEntry(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    protected final Entry getSingleEntry(Scope scope, CJournalRequest journalRequest, CJournalRequest templateRequest)
        throws AuthenticationException, JournalException
    {
        // templateRequest is the request passed to getDescriptionEntry; the loader lambda runs
        // inside the helper, and AuthenticationException or JournalException may leave this method
        // as declared.
        return applyLoaderWithDefaultUnexpectedErrorHandling(scope, () -> scope.getCurrentAttachment().getDescriptionEntry(templateRequest));
    }
}
