package tsi.sdk;

import core.traction.sdk.LabelsQueryImpl;
import core.traction.sdk.SimplestEntryResult;

import java.util.function.Function;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbLabelName;

/**
 * Collection of TSI functions for entry list iterators and queries to use to create entries.
 */
public abstract class TsiDbEntryCreators {


	protected final TsiDbJournalInfo journalInfo;

	protected TsiDbEntryCreators(final TsiDbJournalInfo journalInfo) {
		this.journalInfo = journalInfo;
	}


	/**
	 * @return a function to create Entry results from a journal request, if they did not create them already.
	 */
	public abstract Function<SimplestEntryResult, Entry_> getNormalEntryCreator(final TsiDbEntriesRequest<?> entriesRequest);

	/**
	 * @return a function that creates Entry objects directly from journal requests, by which they do not have access
	 *         to entries request state
	 */
	public abstract Function<SimplestEntryResult, Entry_> getNormalEntryCreator(final JournalRequest_ jreq);


	/**
	 * @return a function to create Entry results from a journal request assuming results that match the exact
	 *         criteria for the query only, and not any superset of results.
	 */
	public abstract Function<SimplestEntryResult, Entry_> getExactEntryCreator(final TsiDbEntriesRequest<?> entriesRequest);

	/**
	 * @return a function that creates Entry objects directly from journal requests, by which they do not have access
	 *         to entries request state
	 */
	public abstract Function<SimplestEntryResult, Entry_> getExactEntryCreator(final JournalRequest_ jreq);


	/**
	 * @return a function to create Entry results from a journal request of {@link TsiDbUpdatedEntryResult}, if they did
	 *         not create them already.
	 */
	public abstract Function<TsiDbUpdatedEntryResult, Entry_> getUpdatedEntryCreator(TsiDbEntriesRequest<?> entriesRequest);

	/**
	 * @return a function that creates Entry objects directly from journal requests of {@link TsiDbUpdatedEntryResult},
	 *         by which they do not have access to entries request state
	 */
	public abstract Function<TsiDbUpdatedEntryResult, Entry_> getUpdatedEntryCreator(JournalRequest_ jreq);


	/**
	 * @return a function to create LabeledEntry results from a journal request, if they did not create them already.
	 */
	public abstract Function<SimplestEntryResult, Entry_> getLabeledEntryCreator(final TsiDbLabeledRequest labelsChangedRequest,
			final LabelsQueryImpl<TsiDbLabelName> labelsChangedQuery);

	/**
	 * @return a function that creates LabeledEntry labeled entry objects directly from journal requests and labels
	 *         queries, by which they do not have access to entries request state
	 */
	public abstract Function<SimplestEntryResult, Entry_> getLabeledEntryCreator(final JournalRequest_ jreq,
			final LabelsQueryImpl<TsiDbLabelName> labelsChangedQuery);


	/**
	 * @return a function to create LabelsChangedEntry results from a journal request, if they did not create them
	 *         already.
	 */
	public abstract Function<TsiDbLabelsChangedEntryResult, Entry_> getAddedRemovedEntryCreator(final JournalRequest_ jreq);


	/**
	 * @return a function to create ActiveThreadsEntry results from a journal request, if they did not create them
	 *         already.
	 */
	public abstract Function<TsiDbActiveThreadsEntryResult, Entry_> getActiveThreadEntryCreator(final TsiDbEntriesRequest<TsiDbActiveThreadsEntryResult> entriesRequest);

	/**
	 * @return a function that creates ActiveThreadsEntry objects directly from journal requests, by which they do not
	 *         have access to entries request state
	 */
	public abstract Function<TsiDbActiveThreadsEntryResult, Entry_> getActiveThreadEntryCreator(final JournalRequest_ jreq);


}
