/*
 * Supplies the current entry's draft version as the single entry for the inherited normal-entry
 * tag logic. entryReq is forwarded to getDraftVersion, and the lambda runs inside
 * applyLoaderWithDefaultUnexpectedErrorHandling. The method may still throw
 * AuthenticationException or JournalException, as its signature declares.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_DraftVersion extends AbstractNormalEntryTag
{
    public Entry_DraftVersion (final Configuration cfg)
    {
        super(cfg);
    }

    @Override
    protected final Entry getSingleEntry (
        final Scope scope,
        final CJournalRequest listReq,
        final CJournalRequest entryReq
      )
        throws AuthenticationException, JournalException
    {
        return applyLoaderWithDefaultUnexpectedErrorHandling(
                scope,
                () -> scope.getCurrentEntry().getDraftVersion(entryReq)
            );
    }
}
