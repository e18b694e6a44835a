/*
 * Serves entries as unified search results. find wraps the entries from getEntries in an adapter
 * that maps each entry to its unified result. getEntries first parses the source query properties
 * through GeneralParameters into journal request modifications, which both retrieval paths share.
 * It tries the user's search engine when the query has text and "extsearch" is on. If there is no
 * engine, or the engine path throws, it falls back to the subclass's native query.
 */
package com.bralatix.sdk.search.unified;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractEntrySearchSource
extends UnifiedSearchSource<Entry>
{


	// ===================================================================================
	// these static methods are related to parsing the query-related properties parameters
	// which are almost all "boolean filter_...", but you need the search scope and item context
	//

	// the parsed query-related parameters
	public static final class GeneralParameters {

		/**
		 * Shortcut that reads the query and the source query properties from the find context.
		 */
		public static final GeneralParameters createInstance (UnifiedSearchFindContext<? extends Entry> findContext) {
			return createInstance(findContext.getQuery(), findContext.getSourceQueryProperties());
		}

		/**
		 * Values depend on each other in order: the requested types determine onlyIndexTypeName,
		 * which determines anyMilestone, and the "items" flag sets the default scope.
		 * includeHidden can only be true when draft preview is on. For example,
		 * filter_draft_preview=false with filter_include_hidden=true still gives includeHidden
		 * false.
		 */
		public static final GeneralParameters createInstance (UnifiedSearchQuery query, GetProperty sourceQueryProps) {
			final Set<IndexEntryType> requestedIndexTypes = getExplicitlyRequestedIndexEntryTypes(sourceQueryProps);
			final boolean searchItemsByDefault = searchItemsByDefault(sourceQueryProps);
			final String searchScope = getSearchScope(sourceQueryProps, searchItemsByDefault);
			final String onlyIndexTypeName = onlyIndexTypeName(requestedIndexTypes);
			final boolean draftPreview = draftPreview(sourceQueryProps);
			final boolean includeHidden = draftPreview && includeHidden(sourceQueryProps);
			return new GeneralParameters(
				searchScope
				,searchItemsByDefault
				,query.getMaxResults()
				,draftPreview
				,includeHidden
				,requestedIndexTypes
				,onlyIndexTypeName
				,includeUnboundMilestones(sourceQueryProps)
				,anyMilestone(onlyIndexTypeName, query.getCurrentGoalId())
				,includeTemplates(sourceQueryProps)
				,filterCompletionStatus(sourceQueryProps)
				,filterCompletionStatusIncludeClosed(sourceQueryProps)
				);
		}

		public static final boolean filterCompletionStatus (GetProperty sourceQueryProps) {
			return sourceQueryProps.getBooleanProperty("filter_tododone");
		}

		public static final boolean filterCompletionStatusIncludeClosed (GetProperty sourceQueryProps) {
			return sourceQueryProps.getBooleanProperty("filter_tododone_include_closed");
		}

		/**
		 * Returns null, never an empty set, both when "filter_index_types" is empty and when none
		 * of its names resolves. Null and names the factory maps to null are dropped silently. The
		 * warning below fires only when every name fails, so callers read null as "no type
		 * filter".
		 */
		@SuppressWarnings("null")
		public static final Set<IndexEntryType> getExplicitlyRequestedIndexEntryTypes (GetProperty sourceQueryProps) {
			final Set<String> filterIndexTypeNames = SimpleProperties.loadSet(sourceQueryProps, "filter_index_types");
			if (filterIndexTypeNames.isEmpty()) {
				return null;
			}
			final Set<IndexEntryType> filterIndexTypes = filterIndexTypeNames
				.stream()
				.filter(Objects::nonNull)
				.map(ServerConfiguration.getInstance().getIndexEntryTypeFactory()::getIndexEntryType)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet())
				;
			if (filterIndexTypes.isEmpty()) {
				Debug.logWarning(Debug.sdk, new MessageException(), "Filter type names "
					+StringUtil.join(filterIndexTypeNames, ", ")
					+" did not contain any recognized index types"
				);
				return null;
			}
			return filterIndexTypes;
		}

		/**
		 * Defaults to false when the "items" property is absent.
		 */
		public static final boolean searchItemsByDefault (GetProperty sourceQueryProps) {
			return sourceQueryProps.getBooleanProperty("items", false);
		}

		public static final String getSearchScope (GetProperty sourceQueryProps) {
			return getSearchScope(sourceQueryProps, searchItemsByDefault(sourceQueryProps));
		}

		/**
		 * Normalizes the "scope" property. "body", "item", "items" and "snippet" all become
		 * "content". A blank scope becomes "content" when items are searched by default and
		 * "title" otherwise. Any other value passes through unchanged. For example, no scope with
		 * items=true gives "content".
		 */
		@SuppressWarnings("null")
		public static final String getSearchScope (GetProperty sourceQueryProps, boolean searchItemsByDefault) {
			final String searchScope = sourceQueryProps.getProperty("scope");
			if (StringUtils.equalsAny(searchScope, "body", "item", "items", "snippet")) {
				return "content";
			} else if (StringUtils.isBlank(searchScope)) {
				return searchItemsByDefault ? "content" : "title";
			} else {
				return searchScope;
			}
		}

		public static final boolean includeTemplates (GetProperty sourceQueryProps) {
			return sourceQueryProps.getBooleanProperty("filter_include_templates", false);
		}

		public static final boolean includeUnboundMilestones (GetProperty sourceQueryProps) {
			return sourceQueryProps.getBooleanProperty("include_unbound_milestones", false);
		}

		/**
		 * Gives a name only when exactly one type was requested; for two or more types, or for
		 * null, it returns null.
		 */
		public static final String onlyIndexTypeName (Set<IndexEntryType> indexTypes) {
			if (CollectionsUtil.size(indexTypes) == 1) {
				return indexTypes.iterator().next().getName();
			} else {
				return null;
			}
		}

		/**
		 * True only when the sole requested type is named "milestone" and the query has no current
		 * goal ID.
		 */
		public static final boolean anyMilestone (final String onlyEntryTypeName, final TractionId goalId) {
			if ("milestone".equals(onlyEntryTypeName) && goalId == null) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Unlike most filters here, both draft preview and include hidden default to true when
		 * absent.
		 */
		public static final boolean draftPreview (GetProperty sourceQueryProps) {
			return sourceQueryProps.getBooleanProperty("filter_draft_preview", true);
		}

		public static final boolean includeHidden (GetProperty sourceQueryProps) {
			return sourceQueryProps.getBooleanProperty("filter_include_hidden", true);
		}

		public GeneralParameters(
			final String searchScope,
			final boolean searchItemsByDefault,
			final int maxResults,
			final boolean draftPreviewMode,
			final boolean includeHidden,
			final Set<IndexEntryType> requestedIndexTypes,
			final String onlyIndexTypeName,
			final boolean includeUnboundMilestones,
			final boolean anyMilestone,
			final boolean includeTemplates,
			final boolean filterCompletionStatus,
			final boolean filterCompletionStatusIncludeClosed
		) {
			this.searchScope = searchScope;
			this.searchItemsByDefault = searchItemsByDefault;
			this.maxResults = maxResults;
			this.draftPreviewMode = draftPreviewMode;
			this.includeHidden = includeHidden;
			// Copied into an immutable set so later changes to the caller's set cannot reach this
			// object. Null is kept as null and means no explicit type filter.
			this.requestedIndexTypes = requestedIndexTypes == null ? null : ImmutableSet.copyOf(requestedIndexTypes);
			this.onlyIndexTypeName = onlyIndexTypeName;
			this.includeUnboundMilestones = includeUnboundMilestones;
			this.anyMilestone = anyMilestone;
			this.includeTemplates = includeTemplates;
			this.filterCompletionStatus = filterCompletionStatus;
			this.filterCompletionStatusIncludeClosed = filterCompletionStatusIncludeClosed;
		}

		public final String getSearchScope() {
			return searchScope;
		}

		public final boolean draftPreviewMode() {
			return draftPreviewMode;
		}

		public final boolean includeHidden() {
			return includeHidden;
		}

		public final boolean includeUnboundMilestones() {
			return includeUnboundMilestones;
		}

		public final boolean anyMilestone() {
			return anyMilestone;
		}

		public final boolean includeTemplates() {
			return includeTemplates;
		}

		public final int getMaxResults() {
			return maxResults;
		}

		public final Set<IndexEntryType> getRequestedIndexEntryTypes() {
			return requestedIndexTypes;
		}

		public final String getOnlyIndexTypeName() {
			return onlyIndexTypeName;
		}

		public final boolean searchItemsByDefault() {
			return searchItemsByDefault;
		}

		public final boolean filterCompletionStatus() {
			return filterCompletionStatus;
		}

		public final boolean filterCompletionStatusIncludeClosed(){
			return filterCompletionStatusIncludeClosed;
		}



		private final String searchScope;
		private final boolean searchItemsByDefault;
		private final int maxResults;
		private final boolean draftPreviewMode, includeHidden;
		private final ImmutableSet<IndexEntryType> requestedIndexTypes;
		private final String onlyIndexTypeName;
		private final boolean includeUnboundMilestones, anyMilestone;
		private final boolean includeTemplates;
		private final boolean filterCompletionStatus, filterCompletionStatusIncludeClosed;
	} // GeneralParameters


	@Override
	public final Class<Entry> getResultType() {
		return Entry.class;
	}

	/**
	 * The entries are fetched eagerly by getEntries here; each result is mapped only as the
	 * returned iterator advances.
	 */
	@Override
	protected final Iterator<UnifiedSearchResult<? extends Entry>> find (UnifiedSearchFindContext<Entry> findContext) {
		return new UnifiedSearchEntryResultIterator(getEntries(findContext));
	}

	/**
	 * Builds a result for an entry supplied by the caller instead of one found by a search. The
	 * scope is parsed from the query's source properties just as find would parse it.
	 */
	@SuppressWarnings("null")
	@Override
	public final UnifiedSearchResult<? extends Entry> createSyntheticResult (UnifiedSearchQuery query, Entry entry) {
		final GetProperty sourceQueryProps = getSourceQueryProperties(query);
		return DocumentUnifiedSearchResultUtil.createResultForEntry(query, entry, this, sourceQueryProps, GeneralParameters.getSearchScope(sourceQueryProps));
	}


	/**
	 * Uses the default entry hit provider with the same parsed search scope, so scoring matches
	 * the field the search covered.
	 */
	@SuppressWarnings("null")
	@Override
	protected Function<? super Entry, ScoredHit> createScoredHitProvider (UnifiedSearchFindContext<Entry> findContext) {
		return ScoredHitProviders
			.getDefaultEntryHitProvider(
				findContext.getQuery()
				,findContext.getSourceQueryProperties()
				,GeneralParameters.getSearchScope(findContext.getSourceQueryProperties())
			);
	}

	@Override
	protected final UnifiedSearchResult<? extends Entry> createResult (
			UnifiedSearchFindContext<Entry> findContext
			,Entry entry
			,ScoredHit hit
		) {
		return DocumentUnifiedSearchResultUtil.createResultForEntry(entry, hit, this);
	}

	/**
	 * The modifications are computed once and passed to whichever path runs. Any exception on the
	 * engine path, including a failed engine result, is logged and answered by the native query. A
	 * missing engine, no query text or "extsearch" set to false also lead straight to the native
	 * query.
	 */
	private final EntryIterator getEntries (
		UnifiedSearchFindContext<Entry> findContext
	) {
		final UnifiedSearchQuery query = findContext.getQuery();
		final Context context = query.getContext();

		final EntryQueryJournalRequestModifications mods = getEntryQueryJournalRequestModifications(findContext);

		if (shouldTrySearchEngine(findContext)) {
			final SearchEngine<?,?> engine = context.getPersonal().getPreferences().getSearchEngine();
			if (engine != null) {
				try {
					Debug.explain.println(this, " trying ", engine, " for ", query, " including text");
					return getEntriesSearch(findContext, mods, engine);
				} catch (Exception e) {
					Debug.logWarning(Debug.unifiedsearch,  e, this+" failed to retrieve results via "+engine);
				}
			}
		}

		Debug.explain.println(this, " trying native query for ", query);

		// fall back to the native search
		return getEntriesNative(findContext, mods);
	}


	/**
	 * Overridable hook for subclasses that need different journal request modifications.
	 */
	protected EntryQueryJournalRequestModifications getEntryQueryJournalRequestModifications (UnifiedSearchFindContext<Entry> findContext) {
		return EntryQueryJournalRequestModifications.createInstance(findContext, GeneralParameters.createInstance(findContext));
	}


	/**
	 * "extsearch" defaults to true, so the engine is skipped only when it is explicitly turned off
	 * or there is no query text.
	 */
	protected boolean shouldTrySearchEngine (UnifiedSearchFindContext<Entry> findContext) {
		// only use the search engine when there is query text and "extsearch" is not turned off
		if (
			findContext.getQuery().hasQueryText()
			&& findContext.getSourceQueryProperties().getBooleanProperty("extsearch", true)
		) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Works on a copy of the context's default journal request so the shared default is never
	 * changed. The engine query's project parameter is written into the current scope's URL
	 * generator before the run, and that change to the scope stays in place afterwards. A failed
	 * result throws its error, which getEntries catches before falling back.
	 */
	protected EntryIterator getEntriesSearch (
		UnifiedSearchFindContext<Entry> findContext,
		EntryQueryJournalRequestModifications mods,
		SearchEngine<?,?> engine
	) throws Exception {
		final Context context = findContext.getQuery().getContext();

		JournalRequest jreq = context.getDefaultJournalRequest().copy();
		// no chunking, limited to the requested max number of results
		QueryBuilder.modifyJournalRequestForNoChunking(jreq, 0, mods.getGeneralParameters().getMaxResults());

		final SearchQuery.Parameters params = getEntryQuerySearchParameters(findContext, engine, mods);
		final SearchQuery<?,?> engineQuery = engine.createQuery(context, params);
		// apply the engine query's proj parameter to the scope's current URL generator
		final Scope scope = context.getCurrentScope();
		TractionUrl url = scope.getCurrentUrlGenerator().getUrl(scope.getContext());
		// Copies the URL so that setting the project parameter does not change the URL held by the
		// previous generator.
		url = url.copy();
		url.setProj(engineQuery.getProjUrlParameter());
		scope.setCurrentUrlGenerator(url.getUrlGenerator());
		final QueryResult<?,?> result = engineQuery.run(jreq);
		if (!result.wasSuccessful()) {
			throw result.getError();
		}
		// A fresh copy receives the modifications, so they shape only the conversion of engine
		// hits into entries and not the request the engine already ran with.
		jreq = jreq.copy();
		mods.setUpJournalRequest(jreq);
		return result.getSearchResultIterator().toEntryIterator(jreq);
	}

	/**
	 * Overridable hook for building the engine's search parameters from the same modifications.
	 */
	protected EntryQuerySearchParameters getEntryQuerySearchParameters (UnifiedSearchFindContext<Entry> findContext, SearchEngine<?,?> engine, EntryQueryJournalRequestModifications mods) {
		return EntryQuerySearchParameters.createInstance(findContext, engine, mods);
	}


	/**
	 * Fallback used whenever the engine path is skipped or fails; it must honour the same
	 * modifications.
	 */
	protected abstract EntryIterator getEntriesNative (
		UnifiedSearchFindContext<Entry> findContext,
		EntryQueryJournalRequestModifications mods
	);


	// wraps our EntryIterator to map in "getUnifiedSearchResult"
	protected final static class UnifiedSearchEntryResultIterator extends GenericTractionIterator<UnifiedSearchResult<? extends Entry>> {

		/**
		 * Each operation forwards to the wrapped entries; next converts each entry with
		 * getUnifiedSearchResult, and copy wraps entries.copy() in a new adapter.
		 */
		UnifiedSearchEntryResultIterator(EntryIterator entries) {
			this.entries = entries;
		}

		@Override
		public final boolean hasNext() {
			return entries.hasNext();
		}


		@Override
		public final UnifiedSearchResult<? extends Entry> next() {
			return entries.next().getUnifiedSearchResult();
		}

		@Override
		public final void reset() {
			entries.reset();
		}


		@Override
		public final TractionIterator<UnifiedSearchResult<? extends Entry>> copy() {
			return new UnifiedSearchEntryResultIterator(entries.copy());
		}


		@Override
		public final int size() {
			return entries.size();
		}

		@Override
		public final boolean isEmpty() {
			return entries.isEmpty();
		}


		private final EntryIterator entries;

	} // UnifiedSearchEntryResultIterator

}
