package tsi.sdk;

import com.google.common.collect.ImmutableSet;

import core.traction.sdk.EntryResult;
import core.traction.sdk.iter.EntryResultIterator;
import core.traction.sdk.iter.SimpleEntryResultIterator;
import core.traction.sdk.util.FqidPredicate;

import tsi.admin.TsiDbJournalInfo;
import tsi.daterange;

/**
 * A Sdk iterator request that can never return any results. This can be used when it can be determined that the
 * request cannot possibly return anything.
 *
 * @param <R> This is the entry's journal entry result
 */
public final class TsiDbNoResultsRequest<R extends EntryResult> extends AbstractTsiDbEntriesRequest<R>
{
    /**
     * Builds the empty request with the original request reused as both the original and the
     * adjusted request, no fqid filter and no sort, since nothing is ever read.
     */
    public static final <R extends EntryResult> TsiDbNoResultsRequest<R> createInstance(TsiDbJournalInfo journalInfo,
            JournalRequest_ originalJreq, Class<R> type)
    {
        return new TsiDbNoResultsRequest<>(journalInfo, originalJreq, originalJreq, null,
                getUseDateRange(originalJreq),
                EntryMapping.createDefaultInstance(originalJreq),
                SortOrder.NONE);
    }

    public TsiDbNoResultsRequest(TsiDbJournalInfo journalInfo, JournalRequest_ originalJreq, JournalRequest_ jreq,
            FqidPredicate fqidFilter, daterange dateRange, EntryMapping mapping, SortOrder sortOrder)
    {
        // Integer.MAX_VALUE is passed as the total result cap because the cap never limits an
        // iterator that is always empty.
        super(journalInfo, originalJreq, jreq, fqidFilter, dateRange, mapping, sortOrder, Integer.MAX_VALUE);
    }

    @Override
    public final EntryResultIterator<R> getResults()
    {
        return SimpleEntryResultIterator.createEmptyInstance(jreq);
    }

    @Override
    public final RawResultSet getSearchResults()
    {
        // The raw set is always empty and is labelled with "NoResults" from toString.
        return new RawResultSet(ImmutableSet.of(), toString());
    }

    @Override
    public final String toString()
    {
        return "NoResults";
    }
}
