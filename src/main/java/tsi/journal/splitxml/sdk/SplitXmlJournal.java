/*
 * Plugs split-XML journal info into AbstractJournalImpl: the constructor passes
 * SplitXmlJournalInfo to the superclass, and the overrides answer the journal's entry, page-name,
 * label, project and calendar queries. getLabelNameType is the one override that returns a value,
 * naming SplitXmlLabelName as the label type; this matches the LabelsQueryImpl<SplitXmlLabelName>
 * that SplitXmlEntry takes. Every other override throws NotQuiteImplementedException. Since
 * getEntries and others declare no exceptions, that exception is unchecked.
 */
package tsi.journal.splitxml.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelsQuery;
import com.bralatix.sdk.NotQuiteImplementedException;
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

import core.traction.sdk.AbstractJournalImpl;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SequencedSet;
import java.util.Set;

import tsi.journal.splitxml.admin.SplitXmlJournalInfo;
import tsi.journal.splitxml.atom.SplitXmlLabelName;
import tsi.sdk.JournalRequest_;

public final class SplitXmlJournal extends AbstractJournalImpl<SplitXmlJournalInfo> {

    /**
     * Stores no field of its own; journalInfo goes straight to the superclass constructor.
     */
    public SplitXmlJournal(final SplitXmlJournalInfo journalInfo) {
        super(journalInfo);
    }

    /**
     * Each query throws before reading its arguments, so a null query or request still yields
     * NotQuiteImplementedException and not a NullPointerException.
     */
    @Override
    public final EntryIterator getEntries(final LabelsQuery query, final CJournalRequest jrequest) {
        throw new NotQuiteImplementedException();
    }

    /**
     * The options set is not examined: any combination of UsageQueryOption values, including an
     * empty set, gives the same exception.
     */
    @Override
    public final LabelUsageIterator getLabelUsage(final LabelsQuery query, final CJournalRequest jrequest,
            final Set<UsageQueryOption> options) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final ProjectUsageIterator getProjectUsage(final CJournalRequest jrequest, final Set<UsageQueryOption> options) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final LabelActivityIterator getLabelActivity(final LabelsQuery query, final CJournalRequest jrequest,
            final Set<UsageQueryOption> options) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final EntryIterator getUpdated(final CJournalRequest jrequest) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final EntryIterator getActiveThreads(final CJournalRequest jrequest) {
        throw new NotQuiteImplementedException();
    }

    /**
     * Declares AuthenticationException, yet every call ends in NotQuiteImplementedException for
     * any page name, null included.
     */
    @Override
    public final PageNameOperationIterator getPageNameHistory(final PageName pagename, final CJournalRequest jrequest)
            throws AuthenticationException {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final PageNameOperationIterator getPageNameIdHistory(final PageName pagename, final CJournalRequest jrequest)
            throws AuthenticationException {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final AddPageNameIterator getAddedPageOperations(final CJournalRequest jrequest) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final RenamePageNameIterator getRenamedPageOperations(final CJournalRequest jrequest) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final RemovePageNameIterator getRemovedPageOperations(final CJournalRequest jrequest) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final PageNameOperationIterator getAllPageOperations(final CJournalRequest jrequest) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final PageNameIterator getAllPageNames(final CJournalRequest jrequest) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final PageNameIterator getAssignedPageNames(final CJournalRequest jrequest) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final PageNameIterator getUnassignedPageNames(final CJournalRequest jrequest) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final PageNameIterator getOrphanedPageNames(final CJournalRequest jrequest) {
        throw new NotQuiteImplementedException();
    }

    /**
     * search, maxResults and the two flags have no effect; a zero or negative maxResults gives the
     * same exception as any other value.
     */
    @Override
    public final PageNameIterator findPageNames(final CJournalRequest jrequest, final String search, final int maxResults,
            final boolean requireCurrent, final boolean requireAssigned) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final EntryIterator getReferencesToPageName(final PageName name, final CJournalRequest jrequest) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final EntryIterator getAddedPages(final CJournalRequest jrequest) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final EntryIterator getRenamedPages(final CJournalRequest jrequest) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final EntryIterator getOrphanedPages(final CJournalRequest jrequest) {
        throw new NotQuiteImplementedException();
    }

    /**
     * forType is not inspected, so any type string gives the same outcome.
     */
    @Override
    public final Iterator<CalendarCount> getCalendarActivity(final CJournalRequest jrequest, final String forType) {
        throw new NotQuiteImplementedException();
    }

    /**
     * Public lookup by id with a database row; it throws whether dbQueryResult is null or filled,
     * like the protected overloads below.
     */
    @Override
    public final Entry getEntry(final TractionId entryId, final CJournalRequest jrequest,
            final Map<String, String> dbQueryResult) throws JournalException {
        throw new NotQuiteImplementedException();
    }

    /**
     * The three getEntryImpl overloads differ only in their third argument (a search result,
     * nothing, or a reference), and the three getExactEntryImpl overloads mirror them; all six
     * throw in the same way.
     */
    @Override
    protected final Entry getEntryImpl(final TractionId id, final JournalRequest_ jreq, final SearchResult<?> searchResult)
            throws JournalException {
        throw new NotQuiteImplementedException();
    }

    @Override
    protected Entry getEntryImpl(final TractionId entryId, final JournalRequest_ jreq)
            throws AuthenticationException, JournalException {
        throw new NotQuiteImplementedException();
    }

    @Override
    protected Entry getEntryImpl(final TractionId id, final JournalRequest_ jreq, final Reference reference)
            throws AuthenticationException, JournalException {
        throw new NotQuiteImplementedException();
    }

    @Override
    protected Entry getExactEntryImpl(final TractionId id, final JournalRequest_ jreq)
            throws AuthenticationException, JournalException {
        throw new NotQuiteImplementedException();
    }

    @Override
    protected Entry getExactEntryImpl(final TractionId id, final JournalRequest_ jreq, final Reference reference)
            throws AuthenticationException, JournalException {
        throw new NotQuiteImplementedException();
    }

    @Override
    protected Entry getExactEntryImpl(final TractionId id, final JournalRequest_ jreq, final SearchResult<?> searchResult)
            throws AuthenticationException, JournalException {
        throw new NotQuiteImplementedException();
    }

    @Override
    protected EntryIterator getEntriesImpl(final CJournalRequest jrequest) {
        throw new NotQuiteImplementedException();
    }

    /**
     * The id set is ordered, but neither that order nor the exact flag changes the result.
     */
    @Override
    protected EntryIterator getEntriesImpl(final SequencedSet<TractionId> ids, final JournalRequest_ jreq,
            final boolean exact) {
        throw new NotQuiteImplementedException();
    }

    @Override
    protected EntryIterator getStatusChangedImpl(final JournalRequest_ jreq, final int entryType,
            final ReferenceTypeCode referenceType) {
        throw new NotQuiteImplementedException();
    }

    /**
     * max and offset are not checked, so zero or negative paging values throw the same exception
     * as any others.
     */
    @Override
    protected ProjectActivity getProjectActivity(final JournalRequest_ jrequest, final int max,
            final int offset) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final Class<SplitXmlLabelName> getLabelNameType() {
        // A class literal, fixed for every journal instance; no journal info is read to produce
        // it.
        return SplitXmlLabelName.class;
    }

    @Override
    public int[] getMergedLabelUsage(final JournalRequest_ jreq, final List<Collection<LabelName>> forLabels) {
        // Throws for any list of label collections, empty or null, so no merged usage array is
        // ever built.
        throw new NotQuiteImplementedException();
    }

}
