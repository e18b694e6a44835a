/*
 * Stands in for a journal that holds nothing: it passes its settings object to the AbstractJournal
 * constructor and answers nearly every query by throwing UnsupportedOperationException. Only the
 * first- and last-entry date getters return a value, both the epoch instant. Callers must either
 * avoid the entry, label, page-name and activity lookups on this type or catch that unchecked
 * exception. Nothing is kept between calls.
 */
package core.traction.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.TractionId;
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

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import tsi.admin.NoJournalInfo;
import tsi.sdk.JournalRequest_;

public final class NoJournal extends AbstractJournal<NoJournalInfo> {

	/**
	 * Only forwards the info object to the superclass; whatever that base keeps from it is the
	 * only state this journal has.
	 */
	public NoJournal(NoJournalInfo journalInfo) {
		super(journalInfo);
	}

	/**
	 * Label-based entry queries, for one label or an array, fail at once before the request or
	 * labels are read, so null arguments produce the same exception.
	 */
	@Override
	public final EntryIterator getLabeledEntries(LabelName label, CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	@Override
	public final EntryIterator getLabeledEntries(LabelName[] labels, CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	@Override
	public final EntryIterator getLabelChangedEntries(LabelName[] labels, int status, CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	/**
	 * Usage counts for labels, label groups and projects are not available; the usageFlags bits
	 * are ignored and each overload throws the same unchecked exception.
	 */
	@Override
	public final LabelUsageIterator getLabelUsage(CJournalRequest jrequest, int usageFlags) { throw new UnsupportedOperationException(); }

	@Override
	public final LabelUsageIterator getLabelUsage(LabelName[] labels, CJournalRequest jrequest, int usageFlags) { throw new UnsupportedOperationException(); }

	@Override
	public final LabelUsageIterator getLabelUsage(LabelGroup group, CJournalRequest jrequest, int usageFlags) { throw new UnsupportedOperationException(); }

	@Override
	public final ProjectUsageIterator getProjectUsage(CJournalRequest jrequest, int usageFlags) { throw new UnsupportedOperationException(); }

	/**
	 * The label activity overloads behave like the usage ones: no iterator is ever returned.
	 */
	@Override
	public final LabelActivityIterator getLabelActivity(CJournalRequest jrequest, int usageFlags) { throw new UnsupportedOperationException(); }

	@Override
	public final LabelActivityIterator getLabelActivity(LabelName[] labels, CJournalRequest jrequest, int usageFlags) { throw new UnsupportedOperationException(); }

	@Override
	public final LabelActivityIterator getLabelActivity(LabelGroup group, CJournalRequest jrequest, int usageFlags) { throw new UnsupportedOperationException(); }

	/**
	 * A new Date of zero milliseconds, the epoch, is built on each call, so a caller that changes
	 * the returned object cannot affect later results.
	 */
	@Override
	public final Date getFirstEntryDate() { return new Date(0); }

	/**
	 * Same epoch value as getFirstEntryDate, so first and last dates are equal and any span
	 * computed from them is zero milliseconds.
	 */
	@Override
	public final Date getLastEntryDate() { return new Date(0); }

	/**
	 * Status-filtered entry listings (updated, threads, published, rejected, locked and their
	 * opposites) all throw instead of returning an empty iterator.
	 */
	@Override
	public final EntryIterator getUpdated(CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	@Override
	public final EntryIterator getActiveThreads(CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	@Override
	public final EntryIterator getPublished(CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	@Override
	public final EntryIterator getUnpublished(CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	@Override
	public final EntryIterator getRejected(CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	@Override
	public final EntryIterator getUnrejected(CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	@Override
	public final EntryIterator getLocked(CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	@Override
	public final EntryIterator getUnlocked(CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	/**
	 * Declares AuthenticationException as the interface does, but the body only ever throws
	 * UnsupportedOperationException, which is unchecked.
	 */
	@Override
	public final PageNameOperationIterator getPageNameHistory(PageName pagename, CJournalRequest jrequest) throws AuthenticationException { throw new UnsupportedOperationException(); }

	@Override
	public final PageNameOperationIterator getPageNameIdHistory(PageName pagename, CJournalRequest jrequest) throws AuthenticationException { throw new UnsupportedOperationException(); }

	/**
	 * Page-name operation histories of every kind (add, rename, remove, all) are unsupported.
	 */
	@Override
	public final AddPageNameIterator getAddedPageOperations(CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	@Override
	public final RenamePageNameIterator getRenamedPageOperations(CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	@Override
	public final RemovePageNameIterator getRemovedPageOperations(CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	@Override
	public final PageNameOperationIterator getAllPageOperations(CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	/**
	 * Page-name listings throw for every filter, so callers get no empty iterator to loop over.
	 */
	@Override
	public final PageNameIterator getAllPageNames(CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	@Override
	public final PageNameIterator getAssignedPageNames(CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	@Override
	public final PageNameIterator getUnassignedPageNames(CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	@Override
	public final PageNameIterator getOrphanedPageNames(CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	/**
	 * The search text, the maxResults limit and the two requirement flags are never checked or
	 * used; the call throws for any values, including null or zero.
	 */
	@Override
	public final PageNameIterator findPageNames(CJournalRequest jrequest, String search, int maxResults, boolean requireCurrent, boolean requireAssigned) { throw new UnsupportedOperationException(); }

	@Override
	public EntryIterator getReferencesToPageName(PageName name, CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	@Override
	public final EntryIterator getAddedPages(CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	@Override
	public final EntryIterator getRenamedPages(CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	@Override
	public final EntryIterator getOrphanedPages(CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	@Override
	public final Iterator<CalendarCount> getCalendarActivity(CJournalRequest jrequest, String forType) { throw new UnsupportedOperationException(); }

	/**
	 * The map of database query results is not read, and no JournalException is raised; the
	 * unchecked exception is thrown instead.
	 */
	@Override
	public final Entry getEntry(TractionId entryId, CJournalRequest jrequest, Map<String, String> dbQueryResult) throws JournalException { throw new UnsupportedOperationException(); }

	/**
	 * The protected entry loaders that the base class declares all throw, so any base-class path
	 * that reaches them for this journal ends in UnsupportedOperationException.
	 */
	@Override
	protected final Entry getEntryImpl(TractionId entryId, JournalRequest_ jreq, SearchResult<?> searchResult) throws AuthenticationException, JournalException { throw new UnsupportedOperationException(); }

	@Override
	protected final Entry getEntryImpl(TractionId entryId, JournalRequest_ jreq) throws AuthenticationException, JournalException { throw new UnsupportedOperationException(); }

	@Override
	protected final Entry getExactEntryImpl(TractionId id, JournalRequest_ jreq) throws AuthenticationException, JournalException { throw new UnsupportedOperationException(); }

	@Override
	protected final EntryIterator getEntriesImpl(CJournalRequest jrequest) { throw new UnsupportedOperationException(); }

	@Override
	protected EntryIterator getEntriesImpl(List<TractionId> ids, JournalRequest_ jreq, boolean exact) { throw new UnsupportedOperationException(); }

	/**
	 * Throws rather than returning a provider function, so no lookup function can be obtained and
	 * applied later.
	 */
	@Override
	protected final Function<TractionId, ? extends AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>> getExactEntryFromTractionIdProvider(JournalRequest_ jreq) { throw new UnsupportedOperationException(); }

	/**
	 * max and offset are not range-checked, because the method throws before using them.
	 */
	@Override
	protected final ProjectActivity getProjectActivity(JournalRequest_ jrequest, int max, int offset) { throw new UnsupportedOperationException(); }

	/**
	 * No array of merged counts is returned, even when forLabels is empty.
	 */
	@Override
	public final int[] getMergedLabelUsage(JournalRequest_ jreq, List<Collection<LabelName>> forLabels) { throw new UnsupportedOperationException(); }
}
