/*
 * Abstract source of query results for a journal. Each method runs one kind of query for a
 * JournalRequest_ and returns TsiDbFilteredEntryResults typed to that query's result kind. The
 * query kinds are search, labels changed, label names, meta, chronological, updated and active
 * threads. Label queries also take a filtered label-name query, and labels-changed queries take a
 * limit.
 */
package tsi.sdk;

import core.traction.sdk.AbstractJournal;
import core.traction.sdk.SimplestEntryResult;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbLabelName;

public abstract class TsiDbEntryQueries {
	
	/**
	 * Journal info shared with subclasses for running their queries.
	 */
	protected final TsiDbJournalInfo journalInfo;
	
	protected TsiDbEntryQueries(TsiDbJournalInfo journalInfo) {
		this.journalInfo = journalInfo;
	}
	
	public abstract TsiDbFilteredEntryResults<SimplestEntryResult> getSearchResults(JournalRequest_ jreq);
	public abstract TsiDbFilteredEntryResults<TsiDbLabelsChangedEntryResult> getLabelsChangedResults(JournalRequest_ jreq, AbstractJournal.FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> labelNamesQuery, int limit);
	public abstract TsiDbFilteredEntryResults<SimplestEntryResult> getLabelNameResults(JournalRequest_ jreq, AbstractJournal.FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> labelNamesQuery);
	
	public abstract TsiDbFilteredEntryResults<SimplestEntryResult> getMetaRequestResults(JournalRequest_ jreq);
	public abstract TsiDbFilteredEntryResults<SimplestEntryResult> getChronRequestResults(JournalRequest_ jreq);
	public abstract TsiDbFilteredEntryResults<TsiDbUpdatedEntryResult> getUpdatedRequestResults(JournalRequest_ jreq);
	public abstract TsiDbFilteredEntryResults<TsiDbActiveThreadsEntryResult> getActiveThreadRequestResults(JournalRequest_ jreq);
}
