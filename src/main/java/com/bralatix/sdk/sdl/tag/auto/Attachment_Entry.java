/*
 * Supplies the entry linked to the current attachment to the AbstractNormalEntryTag base through
 * getSingleEntry, passing along the tag's type attribute.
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
 * SDL: &lt;attachment:entry/&gt;
 */
public final class Attachment_Entry extends AbstractNormalEntryTag
{
    public Attachment_Entry(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    protected final Entry getSingleEntry(Scope scope, CJournalRequest journalRequest, CJournalRequest templateRequest)
        throws AuthenticationException, JournalException
    {
        // getAttributeValue reads the type attribute with null as its third argument; both it and
        // getEntry run inside the loader lambda, and templateRequest is the request passed to
        // getEntry.
        return applyLoaderWithDefaultUnexpectedErrorHandling(scope, () -> scope.getCurrentAttachment().getEntry(templateRequest, getAttributeValue("type", scope, null)));
    }
}
