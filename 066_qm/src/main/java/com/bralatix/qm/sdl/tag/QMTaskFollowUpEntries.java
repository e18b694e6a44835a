package com.bralatix.qm.sdl.tag;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.iter.ConcatenatedEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.SimpleCustomEntryRelatedEntries;

import java.util.Arrays;

/**
 * Collects the entries linked to the current entry by "followsupon" or "targets" references and
 * returns them as one iterator.
 */
public class QMTaskFollowUpEntries
extends SimpleCustomEntryRelatedEntries
{
    /**
     * Get an entry iterator over all task follow-up entries.
     */
    @Override
    protected final EntryIterator getRelatedEntryIterator
    (
        Scope scope,
        Entry currentEntry,
        CJournalRequest localJreq
    )
    {
        // Each sub-iterator gets its own request copy, so the combined iterator has to be wrapped
        // with the caller's request to apply it to the merged result.
        final EntryIterator dependency =
            ConcatenatedEntryIterator.getSimplifiedEntryIterator
            (
                getIterators(scope, currentEntry, localJreq)
            );
        /*
         * The concatenated iterator is wrapped by the journal
         * using the original request.
         */
        return scope.getContext().getJournal()
            .wrapEntryIterator(dependency, localJreq);
    }
    
    /**
     * Create a journal request for a sub-request to a data source,
     * with chunking turned off when the tag supports chunking.
     */
    protected final CJournalRequest createJournalRequestForSubRequest
    (
        Scope scope,
        CJournalRequest localJreq
    )
    {
        //Copy so the original request is left unchanged
        JournalRequest jrequest = localJreq.copy();
        // Chunking is only turned off when the tag supports it; otherwise the copy goes out with
        // the same settings as the original.
        if (supportschunking(scope))
        {
            //Sub-requests are not chunked
            QueryBuilder.modifyJournalRequestForNoChunking
            (
                jrequest, localJreq.getMinResults(), -1
            );
        }
        // Each call makes a new copy, so sub-requests never share state with each other or with
        // the caller's request.
        return jrequest;
    }

    /**
     * Get an extensible set of tag entry iterators.
     * The tag entry is returned as a simplified entry iterator.
     */
	protected Iterable<? extends EntryIterator> getIterators
    (
        Scope scope,
        Entry currentEntry,
        CJournalRequest localJreq
    )
    {
        // The "followsupon" entries come before the "targets" entries; changing this order changes
        // the order of the combined result.
        return Arrays.asList
        (
            getConnectedByFollowsUpOn
            (
                currentEntry,
                createJournalRequestForSubRequest(scope, localJreq)

            ),
            getConnectedByTargets
            (
                currentEntry,
                createJournalRequestForSubRequest(scope, localJreq)
            )
        );
    }
    /**
     * Get an iterator over entries that are connected
     * via "follows up on" relationship. Note that the
     * type of this reference is referred to more generically
     * as "followsupon".
     */
    protected EntryIterator getConnectedByFollowsUpOn
    (
        Entry currentEntry,
        CJournalRequest jrequest
    )
    {
        // The number passed with the reference type is a fixed argument of getReferences, which
        // differs from the one used for "targets".
        return currentEntry.getReferences().getReferences
            ("followsupon",
                3).toEntryIterator(jrequest);
    }
    /**
     * Get an iterator over entries that are connected
     * via the "targets" relationship. Note that the
     * type of this reference is referred to as "targets".
     */
    protected EntryIterator getConnectedByTargets
    (
        Entry currentEntry,
        CJournalRequest jrequest
    )
    {
        // The same lookup as for "followsupon", but with "targets" and its own number.
        return currentEntry.getReferences().getReferences
            ("targets",
                2).toEntryIterator(jrequest);
    }
}
