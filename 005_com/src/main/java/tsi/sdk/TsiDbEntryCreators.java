/*
 * Abstract factory for functions that turn a low-level entry result into an Entry_. There are six
 * kinds of creator: normal, exact, updated, labeled, labels added or removed, and active threads.
 * Most kinds come in two overloads, one taking the entries request and one taking a bare
 * JournalRequest_. The added/removed creator takes only the journal request. Subclasses build
 * these creators and share the journal info given at construction.
 */
package tsi.sdk;

import core.traction.sdk.SimplestEntryResult;

import java.util.Set;
import java.util.function.Function;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbLabelName;

public abstract class TsiDbEntryCreators {
	
	protected final TsiDbJournalInfo journalInfo;
	
	protected TsiDbEntryCreators(TsiDbJournalInfo journalInfo) {
		this.journalInfo = journalInfo;
	}
	
	public abstract Function<SimplestEntryResult, Entry_> getNormalEntryCreator(TsiDbEntriesRequest<?> request);
	public abstract Function<SimplestEntryResult, Entry_> getNormalEntryCreator(JournalRequest_ jreq);
	
	public abstract Function<SimplestEntryResult, Entry_> getExactEntryCreator(TsiDbEntriesRequest<?> request);
	public abstract Function<SimplestEntryResult, Entry_> getExactEntryCreator(JournalRequest_ jreq);
	
	public abstract Function<TsiDbUpdatedEntryResult, Entry_> getUpdatedEntryCreator(TsiDbEntriesRequest<?> request);
	public abstract Function<TsiDbUpdatedEntryResult, Entry_> getUpdatedEntryCreator(JournalRequest_ jreq);
	
	/**
	 * The label names are passed with the request, so each labeled creator is built for one fixed
	 * set of labels.
	 */
	public abstract Function<SimplestEntryResult, Entry_> getLabeledEntryCreator(TsiDbLabeledRequest request, Set<TsiDbLabelName> labelNames);
	public abstract Function<SimplestEntryResult, Entry_> getLabeledEntryCreator(JournalRequest_ jreq, Set<TsiDbLabelName> labelNames);
	
	public abstract Function<TsiDbLabelsChangedEntryResult, Entry_> getAddedRemovedEntryCreator(JournalRequest_ jreq);
	
	public abstract Function<TsiDbActiveThreadsEntryResult, Entry_> getActiveThreadEntryCreator(TsiDbEntriesRequest<TsiDbActiveThreadsEntryResult> request);
	public abstract Function<TsiDbActiveThreadsEntryResult, Entry_> getActiveThreadEntryCreator(JournalRequest_ jreq);
	
}
