/*
 * Provides a journal on which every query and lookup fails. Each overridden method, public or
 * protected, throws UnsupportedOperationException without a message and without reading its
 * arguments. The only state is the NoJournalInfo given to the constructor, which goes to
 * AbstractJournalImpl. No call order matters, since no call changes anything. A caller learns the
 * journal is unusable only by catching the unchecked exception, because no method returns an empty
 * iterator or null.
 */
package core.traction.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelsQuery;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UsageQueryOption;
import com.bralatix.sdk.iter.AddPageNameIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelActivityIterator;
import com.bralatix.sdk.iter.LabelUsageIterator;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.iter.ProjectUsageIterator;
import com.bralatix.sdk.iter.RemovePageNameIterator;
import com.bralatix.sdk.iter.RenamePageNameIterator;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.view.CalendarCount;
import com.bralatix.sdk.view.ProjectActivity;

import core.traction.journal.atom.LabelName_;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SequencedSet;
import java.util.Set;

import tsi.admin.NoJournalInfo;
import tsi.sdk.JournalRequest_;

/**
 * A journal implementation which throws an
 * {@link UnsupportedOperationException} for every request.
 */
public final class NoJournal extends AbstractJournalImpl<NoJournalInfo> {

    /**
     * Construct a journal implementation which throws an
     * {@link UnsupportedOperationException} for every request.
     * 
     * @param info  information about the journal database
     */
    public NoJournal(NoJournalInfo info) {
        // The info object is the only data this class hands on, and no method here reads it back,
        // so behaviour does not depend on its contents.
        super(info);
    }

    // --------------------------------------------------------------
    // top-level SDK Journal public interface methods
    // --------------------------------------------------------------

    @Override
    public EntryIterator getEntries(LabelsQuery query, CJournalRequest jreq) {
        // The query and request are never examined, so a null or malformed query fails the same
        // way as a valid one, with no message attached to the exception.
        throw new UnsupportedOperationException();
    }

    /**
     * The class is final, so marking an override final, as most here are, has no effect on callers
     * or on what the method does.
     */
    @Override
    public final LabelUsageIterator getLabelUsage(LabelsQuery query, CJournalRequest jreq, Set<UsageQueryOption> options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final ProjectUsageIterator getProjectUsage(CJournalRequest jreq, Set<UsageQueryOption> options) {
        // The options set is ignored, so an empty set and a full set both give the exception
        // rather than a usage iterator with zero rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public final LabelActivityIterator getLabelActivity(LabelsQuery query, CJournalRequest jreq, Set<UsageQueryOption> options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final EntryIterator getUpdated(CJournalRequest jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final EntryIterator getActiveThreads(CJournalRequest jreq) {
        throw new UnsupportedOperationException();
    }

    /**
     * The declared AuthenticationException is never raised here, so callers that catch only that
     * checked exception will still see the unchecked UnsupportedOperationException propagate.
     */
    @Override
    public final PageNameOperationIterator getPageNameHistory(PageName pagename, CJournalRequest crequest)
                throws AuthenticationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public final PageNameOperationIterator getPageNameIdHistory(PageName pagename, CJournalRequest crequest)
                throws AuthenticationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public final AddPageNameIterator getAddedPageOperations(CJournalRequest jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final RenamePageNameIterator getRenamedPageOperations(CJournalRequest jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final RemovePageNameIterator getRemovedPageOperations(CJournalRequest jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final PageNameOperationIterator getAllPageOperations(CJournalRequest jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final PageNameIterator getAllPageNames(CJournalRequest jreq) {
        // No iterator is created, so code that expects to loop over zero page names must catch the
        // exception instead of relying on hasNext returning false.
        throw new UnsupportedOperationException();
    }

    @Override
    public final PageNameIterator getAssignedPageNames(CJournalRequest jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final PageNameIterator getUnassignedPageNames(CJournalRequest jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final PageNameIterator getOrphanedPageNames(CJournalRequest jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final PageNameIterator findPageNames(CJournalRequest jreq, String search, int maxResults, boolean requireCurrent, boolean requireAssigned) {
        // The search string, maxResults and both flags are not checked, so even a zero or negative
        // maxResults yields this exception rather than an argument error.
        throw new UnsupportedOperationException();
    }

    @Override
    public EntryIterator getReferencesToPageName(PageName name, CJournalRequest jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final EntryIterator getAddedPages(CJournalRequest jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final EntryIterator getRenamedPages(CJournalRequest jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final EntryIterator getOrphanedPages(CJournalRequest jreq) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Iterator<CalendarCount> getCalendarActivity(CJournalRequest jreq, String forType) {
        // forType goes unread, so no calendar type, known or unknown, produces counts.
        throw new UnsupportedOperationException();
    }

    @Override
    public final Entry getEntry(TractionId id, CJournalRequest jreq, Map<String, String> dbQueryResult) throws JournalException {
        // The dbQueryResult map is left untouched, so a lookup that supplies a prefetched row
        // fails just as a plain id lookup does, and JournalException is never thrown.
        throw new UnsupportedOperationException();
    }

    // --------------------------------------------------------------
    // Polymorphic implementation methods
    // --------------------------------------------------------------

    @Override
    protected final Entry getEntryImpl(TractionId id, JournalRequest_ jreq, SearchResult<?> searchResult)
                throws AuthenticationException, JournalException {
        // Each getEntryImpl overload fails identically, whether given a search result, a reference
        // or only an id, so no overload can serve as a fallback for another.
        throw new UnsupportedOperationException();
    }

    @Override
    protected final Entry getEntryImpl(TractionId id, JournalRequest_ jreq)
                throws AuthenticationException, JournalException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Entry getEntryImpl(TractionId entryId, JournalRequest_ jrequest, Reference ref)
                throws AuthenticationException, JournalException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final Entry getExactEntryImpl(TractionId id, JournalRequest_ jreq)
                throws AuthenticationException, JournalException {
        // Exact lookups behave the same as the getEntryImpl forms because the id is never
        // resolved, so an exact lookup and a looser one cannot differ.
        throw new UnsupportedOperationException();
    }

    @Override
    protected Entry getExactEntryImpl(TractionId entryId, JournalRequest_ jrequest, Reference ref)
                throws AuthenticationException, JournalException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final Entry getExactEntryImpl(TractionId id, JournalRequest_ jreq, SearchResult<?> searchResult)
                throws AuthenticationException, JournalException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final EntryIterator getEntriesImpl(CJournalRequest jrequest) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final EntryIterator getEntriesImpl(SequencedSet<TractionId> ids, JournalRequest_ jreq, boolean preserveOrder) {
        // Neither the ids set nor preserveOrder is consulted, so an empty id set still throws
        // rather than giving an empty iterator.
        throw new UnsupportedOperationException();
    }

    @Override
    protected final EntryIterator getStatusChangedImpl(JournalRequest_ jreq, int node, ReferenceTypeCode type) {
        // node and type are ignored, so any status change code, valid or not, leads to the same
        // exception.
        throw new UnsupportedOperationException();
    }

    @Override
    protected final ProjectActivity getProjectActivity(JournalRequest_ jreq, int max, int subsidiaryActivityCount) {
        // max and subsidiaryActivityCount limit nothing here, so zero or negative limits throw
        // just as positive ones do.
        throw new UnsupportedOperationException();
    }

    @Override
    public final Class<? extends LabelName_> getLabelNameType() {
        // No LabelName_ subtype is reported, so code that builds or casts label names from this
        // journal's type cannot proceed.
        throw new UnsupportedOperationException();
    }

    @Override
    public final int[] getMergedLabelUsage(JournalRequest_ jreq, List<Collection<LabelName>> forLabels) {
        // No int array is returned, not even an empty one, whatever forLabels holds.
        throw new UnsupportedOperationException();
    }

}
