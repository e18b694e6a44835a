/*
 * Supplies the entry that owns the scope's current attachment to AbstractNormalEntryTag by
 * overriding its getSingleEntry hook.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;

public final class Attachment_OwningEntry extends AbstractNormalEntryTag
{
    public Attachment_OwningEntry(Configuration config) {
        super(config);
    }

    /**
     * Of the two journal requests received, the one named journal is passed to getOwningEntry; the
     * load runs through the unexpected-error helper, and the method may throw the declared
     * authentication and journal exceptions.
     */
    @Override
    protected Entry getSingleEntry(
        final Scope scope,
        final CJournalRequest journalRequest,
        final CJournalRequest journal
    ) throws AuthenticationException, JournalException
    {
        return applyLoaderWithDefaultUnexpectedErrorHandling(
            scope,
            () -> scope.getCurrentAttachment().getOwningEntry(journal)
        );
    }
}
