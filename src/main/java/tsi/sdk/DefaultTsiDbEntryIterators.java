/*
 * Builds EntryIterators for journal requests by pairing a result query from the queries object
 * with an entry creator from the creators object, so each result fqid becomes an Entry_ as the
 * iterator advances. The general path tries search results, then meta-request results, then falls
 * back to the chronology. The labeled and labels-changed paths return an empty iterator when their
 * query yields null, and otherwise wrap a GenericTsiDbEntryIterator around the filtered results.
 * The queries, creators and journal info are all built from one journal info in createInstance and
 * handed to the superclass, whose fields the methods read. The label-usage path runs no query and
 * turns a caller-supplied fqid list into raw results.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.Label;

import core.traction.sdk.LabelsQueryImpl;
import core.traction.sdk.SimplestEntryResult;
import core.traction.sdk.iter.EntryResultIterator;
import core.traction.sdk.iter.SimpleEntryResultIterator;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbLabelName;

public final class DefaultTsiDbEntryIterators extends TsiDbEntryIterators {

    /**
     * Wires the default queries and creators to the same journal info; null is rejected
     * immediately.
     */
    public static final TsiDbEntryIterators createInstance(final TsiDbJournalInfo journalInfo) {
        Objects.requireNonNull(journalInfo);
        // The queries and the creators are each built from the same journal info that the
        // superclass receives, so both sides of every iterator share it.
        return new DefaultTsiDbEntryIterators(
            journalInfo,
            DefaultTsiDbEntryQueries.createInstance(journalInfo),
            DefaultTsiDbEntryCreators.createInstance(journalInfo));
    }

    private DefaultTsiDbEntryIterators(final TsiDbJournalInfo journalInfo,
                                       final TsiDbEntryQueries queries,
                                       final TsiDbEntryCreators creators) {
        super(journalInfo, queries, creators);
    }

    @Override
    public final EntryIterator createEntryIterator(final JournalRequest_ jreq) {
        // Search results take precedence, then meta-request results; a null from either query
        // means it does not apply to this request.
        final TsiDbFilteredEntryResults<SimplestEntryResult> resultIterator =
            queries.getSearchResults(jreq);
        // The fallback order matters: a request that has search results never reaches the
        // meta-request or chronology queries, even if those would also apply.
        if (resultIterator != null) {
            return createEntryIterator(resultIterator);
        }

        final TsiDbFilteredEntryResults<SimplestEntryResult> resultIterator2 =
            queries.getMetaRequestResults(jreq);
        if (resultIterator2 != null) {
            return createEntryIterator(resultIterator2);
        }

        // Neither query applies, so iterate the chronology.
        return createEntryIterator(queries.getChronRequestResults(jreq));
    }

    @Override
    public final EntryIterator createLabeledEntryIterator(
        final JournalRequest_ jreq,
        final LabelsQueryImpl<TsiDbLabelName> query) {
        final TsiDbFilteredEntryResults<SimplestEntryResult> filteredResults =
            queries.getLabelNameResults(jreq, query);
        // A null query result means nothing can match, so an empty iterator is returned.
        if (filteredResults == null) {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        // The third argument is false here but true for the labels-changed iterator. That flag,
        // together with the result type and the creator, is all that differs between the two label
        // iterators.
        final GenericTsiDbEntryIterator<SimplestEntryResult> iter = new GenericTsiDbEntryIterator<>(
            filteredResults,
            creators.getLabeledEntryCreator(jreq, query),
            false);
        return wrapEntryIterator(iter, filteredResults);
    }

    @Override
    public final EntryIterator createLabelsChangedEntryIterator(
        final JournalRequest_ jreq,
        final LabelsQueryImpl<TsiDbLabelName> query) {
        final TsiDbFilteredEntryResults<TsiDbLabelsChangedEntryResult> filteredResults =
            queries.getLabelsChangedResults(jreq, query);
        // This is the same null rule as for labeled entries, so a query that can match nothing
        // gives the shared empty iterator instead of a wrapped one.
        if (filteredResults == null) {
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        }
        final GenericTsiDbEntryIterator<TsiDbLabelsChangedEntryResult> iter =
            new GenericTsiDbEntryIterator<>(
                filteredResults, creators.getAddedRemovedEntryCreator(jreq), true);
        return wrapEntryIterator(iter, filteredResults);
    }

    @Override
    public final EntryIterator createUpdatedEntryIterator(final JournalRequest_ jreq) {
        // The query result goes straight to the overload that builds the iterator, and this method
        // does no null check of its own.
        return createUpdatedEntryIterator(queries.getUpdatedRequestResults(jreq));
    }

    @Override
    public final EntryIterator createActiveThreadsEntryIterator(final JournalRequest_ jreq) {
        return createActiveThreadsEntryIterator(queries.getActiveThreadRequestResults(jreq));
    }

    @Override
    public final EntryIterator createLabeledEntryIteratorForLabelUsage(
        final JournalRequest_ jreq, final TsiDbLabelName labelName, final List<Long> resultFqids) {
        // Each fqid becomes a result, keeping the list's order; the count and covered date range
        // come from the same list.
        final Iterable<SimplestEntryResult> entryResults =
            Iterables.transform(resultFqids, SimplestEntryResult::createInstance);
        // The total passed here is the list size, so three fqids give a count of 3. An empty list
        // gives a count of 0 and no results.
        final EntryResultIterator<SimplestEntryResult> results = new SimpleEntryResultIterator<>(
            entryResults,
            jreq,
            jreq.getFocusRange(),
            2,
            0,
            resultFqids.size(),
            getCoveredDateRangeSupplier(jreq.getContext(), resultFqids, true));
        // Filters on this one label only.
        final LabelsQueryImpl<TsiDbLabelName> query = LabelsQueryImpl.createInstance(
            jreq.ctx, Label.Status.CURRENT, ImmutableSet.of(labelName), TsiDbLabelName.class, true);
        // The request ties together the journal info, the caller's journal request and the
        // one-label query, and createForRawResults then uses it with the prebuilt results.
        final TsiDbLabeledRequest req =
            TsiDbLabeledRequest.createInstance(journalInfo, jreq, query);
        // The raw results are used without running a query; unlike createLabeledEntryIterator, the
        // iterator is returned without wrapEntryIterator.
        final TsiDbFilteredEntryResults<SimplestEntryResult> filteredEntryResults =
            TsiDbFilteredEntryResults.createForRawResults(req, results);
        // The creator is looked up through the labeled request, which resolves to its original
        // journal request. That gives the same LabeledEntryCreator as the journal-request
        // overload, reading with flags 7.
        return new GenericTsiDbEntryIterator<>(
            filteredEntryResults, creators.getLabeledEntryCreator(req, query), false);
    }
}
