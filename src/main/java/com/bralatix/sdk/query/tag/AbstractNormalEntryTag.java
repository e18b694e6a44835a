/*
 * Fits a single-entry lookup into the entry-set machinery of AbstractEntryTag. createSingleEntries
 * installs NormalSingleEntries, whose getEntrySet calls the subclass's getSingleEntry and wraps
 * the result with createSingletonEntrySet. A DocumentLoadFailedException becomes an error message
 * on the view and a null entry instead of a failure.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntrySet;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.sdl.Scope;

/**
 * Base class for the kinds of tags that return an {@link EntrySet} containing either one
 * entry or none at all.
 */
public abstract class AbstractNormalEntryTag extends AbstractEntryTag
{

    public AbstractNormalEntryTag(Configuration pConfig)
    {
        super(pConfig);
    }

    protected abstract Entry getSingleEntry(Scope pScope, CJournalRequest pStickyJreq, CJournalRequest pLocalJreg)
    throws AuthenticationException, JournalException;

    @Override protected SingleEntries createSingleEntries(Configuration pConfig) {
        return new NormalSingleEntries(pConfig);
    }
    
    
    
    /**
     * Non-static so that getEntrySet can call the enclosing tag's getSingleEntry.
     */
    protected class NormalSingleEntries extends AbstractEntryTag.SingleEntries
    {
        protected NormalSingleEntries(Configuration pConfig)
        {
            super(pConfig);
        }

        @Override
        protected final EntrySet getEntrySet(Scope pScope, CJournalRequest pStickyJreq, CJournalRequest pLocalJreq)
        throws AuthenticationException, JournalException
        {
            Entry singleEntry;
            try {
                singleEntry = getSingleEntry(pScope, pStickyJreq, pLocalJreq);
            }
            catch (DocumentLoadFailedException ex) {
                // The load error shows on the page, and the tag then goes on with no entry.
                pScope.getContext().getTractionView().addErrorMessage(ex.getMessage());
                singleEntry = null;
            }
            // A null entry is passed straight through. The local request is supplied lazily
            // through the lambda.
            return createSingletonEntrySet(pScope, singleEntry, () -> pLocalJreq);
        }
    }
}
