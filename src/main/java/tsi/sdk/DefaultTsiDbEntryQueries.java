package tsi.sdk;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.LabelsQueryImpl;
import core.traction.sdk.SimplestEntryResult;

import java.util.Objects;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbLabelName;

/**
 * Default implementation of the abstract {@link TsiDbEntryQueries} that handles all queries
 * in a standard way.
 */
public final class DefaultTsiDbEntryQueries extends TsiDbEntryQueries
	{
	
	//----------
	//-- I N S T A N C E   M A N A G E M E N T
	//----------
	
	/**
	 * Calls the private constructor if the specified journal info is present.
	 */
	public static final DefaultTsiDbEntryQueries createInstance(TsiDbJournalInfo journalInfo)
		{
		Objects.requireNonNull(journalInfo);
		return new DefaultTsiDbEntryQueries(journalInfo);
		}
	
	/**
	 * Private constructor for the default instance.
	 * 
	 * @param journalInfo   the {@link TsiDbJournalInfo}, not null
	 */
	private DefaultTsiDbEntryQueries(TsiDbJournalInfo journalInfo)
		{
		super(journalInfo);
		}
	
	//----------
	//-- S T A N D A R D   Q U E R Y   M E T H O D S
	//----------
	
	@Override
	public final TsiDbFilteredEntryResults<SimplestEntryResult> getSearchResults(JournalRequest_ jreq)
		{
		// Null when none of the full-text, label or meta requests could be built from this
		// request; callers then get null instead of an empty result.
		@SuppressWarnings("resource") final TsiDbEntriesRequest<SimplestEntryResult> req = getModifiedRequestForSearchResults(jreq);
		return (req == null) ? null : TsiDbSearchResultsBuilder.getFilteredResults(req, req.getResults());
		}
	
	@Override
	public final TsiDbFilteredEntryResults<TsiDbLabelsChangedEntryResult> getLabelsChangedResults
			(JournalRequest_ jreq, final LabelsQueryImpl<TsiDbLabelName> filteredLabelNames)
		{
		// Null here means no labels-changed query applies, and the method returns null rather than
		// an empty result.
		@SuppressWarnings("resource") final TsiDbLabelsChangedRequest req = TsiDbLabelsChangedRequest
			.createInstance(journalInfo, jreq, filteredLabelNames);
		if (req == null)
			{
			return null;
			}
		Debug.explain.println("getLabelsChangedResults using ", req);
		return TsiDbSearchResultsBuilder.getFilteredResults(req, req.getResults());
		}
	
	@Override
	public final TsiDbFilteredEntryResults<SimplestEntryResult> getLabelNameResults(JournalRequest_ jreq,
			final LabelsQueryImpl<TsiDbLabelName> filteredLabelNames)
		{
		// A null request means no label query applies to this request, so null is returned instead
		// of an empty result.
		@SuppressWarnings("resource") final TsiDbLabeledRequest req = TsiDbLabeledRequest.createInstance(journalInfo, jreq,
			filteredLabelNames);
		if (req == null)
			{
			return null;
			}
		Debug.explain.println("getLabelNameResults using ", req);
		return TsiDbSearchResultsBuilder.getFilteredResults(req, req.getResults());
		}
	
	@Override
	public final TsiDbFilteredEntryResults<SimplestEntryResult> getMetaRequestResults(JournalRequest_ jreq)
		{
		// Null when no meta query could be built; passed on to the caller as a null result.
		@SuppressWarnings("resource") final TsiDbMetaRequest req = TsiDbMetaRequest.createInstance(journalInfo, jreq);
		if (req == null)
			{
			return null;
			}
		Debug.explain.println("getMetaRequestResults using ", req);
		return TsiDbSearchResultsBuilder.getFilteredResults(req, req.getResults());
		}
	
	@Override
	public final TsiDbFilteredEntryResults<SimplestEntryResult> getChronRequestResults(JournalRequest_ jreq)
		{
		// Unlike the label and meta queries, this result is not checked for null before use.
		@SuppressWarnings("resource") final TsiDbChronRequest req = TsiDbChronRequest.createInstance(journalInfo, jreq);
		Debug.explain.println("getChronRequestResults using ", req);
		return TsiDbSearchResultsBuilder.getFilteredResults(req, req.getResults());
		}
	
	@Override
	public final TsiDbFilteredEntryResults<TsiDbUpdatedEntryResult> getUpdatedRequestResults(JournalRequest_ jreq)
		{
		// Used without a null check, so the request is dereferenced at once.
		@SuppressWarnings("resource") final TsiDbEntriesRequest<TsiDbUpdatedEntryResult> req = TsiDbUpdatedRequest.createInstance(journalInfo, jreq);
		Debug.explain.println("getUpdatedRequestResults using ", req);
		return TsiDbSearchResultsBuilder.getFilteredResults(req, req.getResults());
		}
	
	@Override
	public final TsiDbFilteredEntryResults<TsiDbActiveThreadsEntryResult> getActiveThreadRequestResults(JournalRequest_ jreq)
		{
		// Used without a null check, as in the chronological and updated queries.
		@SuppressWarnings("resource") final TsiDbEntriesRequest<TsiDbActiveThreadsEntryResult> req = TsiDbActiveThreadsRequest.createInstance(journalInfo, jreq);
		Debug.explain.println("getActiveThreadRequestResults using ", req);
		return TsiDbSearchResultsBuilder.getFilteredResults(req, req.getResults());
		}
	
	//----------
	//-- H E L P E R   M E T H O D S
	//----------
	
	@VisibleForTesting
	public final TsiDbEntriesRequest<SimplestEntryResult> getModifiedRequestForSearchResults(JournalRequest_ jreq)
		{
		// Try a full-text search first, then a label search, and finally a meta search.
		final TsiDbNativeFulltextRequest ftRequest = TsiDbNativeFulltextRequest.createInstanceForModifiedRequest(journalInfo,
			jreq);
		// The order sets priority: a full-text request wins over a label request, which wins over
		// a meta request, and only the first one built is returned.
		if (ftRequest != null)
			{
			Debug.explain.println("Generic entries request using main query: ", ftRequest);
			return ftRequest;
			}

		final TsiDbLabeledRequest labelsRequest = TsiDbLabeledRequest.createInstanceForModifiedRequest(journalInfo, jreq);
		if (labelsRequest != null)
			{
			Debug.explain.println("Generic entries request using main query: ", labelsRequest);
			return labelsRequest;
			}

		final TsiDbEntriesRequest<SimplestEntryResult> metaRequest = TsiDbMetaRequest.createInstanceForModifiedRequest(journalInfo, jreq);
		if (metaRequest != null)
			{
			Debug.explain.println("Generic entries request using main query: ", metaRequest);
			return metaRequest;
			}
		// Null when none of the three request kinds applies to this request.
		return null;
		}
	
	}
