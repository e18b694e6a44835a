/*
 * Turns a unified search query and its source properties into the journal-request settings used to
 * find entries. The static factory computes each setting once: project filter, volume letter,
 * author and entry-type filter provider, and one combined search expression. It passes them to the
 * private constructor, so an instance holds fixed values. The interface getters expose those
 * values to QueryBuilder, and many of them return null or empty. setUpJournalRequest applies them
 * to a journal request, then sets draft preview, hidden articles, a result limit and image
 * display.
 */
package com.bralatix.sdk.search.unified;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.SearchExpressionBuilder;
import com.bralatix.sdk.User;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.query.StickyJournalRequestModifications;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.util.NativeFulltextSearchUtil;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.StaticFilterProvider;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Comparator;
import java.util.Date;
import java.util.Set;

/**
 * JournalRequest modifications for entry-related journal requests.
 *
 */
public final class EntryQueryJournalRequestModifications implements StickyJournalRequestModifications {


	/**
	 * Supplies today's date for the focus range and the current scope and default journal request
	 * used when building requests.
	 */
	private final Context context;
	/**
	 * Caller options consulted again in setUpJournalRequest, and exposed to
	 * EntryQuerySearchParameters through getGeneralParameters.
	 */
	private final AbstractEntrySearchSource.GeneralParameters general;
	
	private final String proj;
	/**
	 * Single volume letter chosen by getRequestedVolume; getVolume turns it into a one-character
	 * string.
	 */
	private final char volume;
	private final JournalRequest.FilterProvider filterProvider;
	/**
	 * Combined search expression; may be null when no part of it was requested, in which case
	 * getSearch returns an empty string.
	 */
	private final SearchExpression useSearch;
	
	
	
	
	
	/**
	 * Convenience overload that takes the query and its source properties from the find context.
	 */
	public static final EntryQueryJournalRequestModifications createInstance(UnifiedSearchFindContext<? extends Entry> findContext, AbstractEntrySearchSource.GeneralParameters general) {
		return createInstance(findContext.getQuery(), findContext.getSourceQueryProperties(), general);
	}
	
	public static final EntryQueryJournalRequestModifications createInstance(UnifiedSearchQuery query, GetProperty sourceQueryProps, AbstractEntrySearchSource.GeneralParameters general) {
		// Each argument is computed here, before construction, so the getters do no further work.
		return new EntryQueryJournalRequestModifications(query.getContext(), general, 
				getProj(sourceQueryProps), getRequestedVolume(general),
				getFilterProvider(query, sourceQueryProps, general), getSearchExpression(query, sourceQueryProps, general));
	}
	
	
	/** The proj setting. Default to "*" */
	public static final String getProj(GetProperty sourceQueryProps) {
		return SimpleProperties.loadString(sourceQueryProps, "filter_proj", "*");
	}
	
	
	/**
	 * Get the volume filter.
	 */
	public static final char getRequestedVolume(AbstractEntrySearchSource.GeneralParameters general) {
		// Maps the search scope to a volume letter. For example, "title" gives 't' and "all" gives
		// 'n'. Any other scope, such as "suggestion", gives 'y' when items are searched by default
		// and 's' otherwise.
		return switch(general.getSearchScope()) {
		case "title" -> 't';
		case "all" -> 'n';
		default -> (general.searchItemsByDefault() ? 'y' : 's');
		};
	}
	
	
	public static final JournalRequest.FilterProvider getFilterProvider(UnifiedSearchQuery query, GetProperty sourceQueryProps, AbstractEntrySearchSource.GeneralParameters general) {
		final JournalRequest.AuthorFilterType authorFilterType = getAuthorFilterType(sourceQueryProps);
		// Users are looked up only for the CUSTOM type; every other type gets an empty set, so the
		// provider always receives a non-null author set.
		final ImmutableSet<User> authors = (authorFilterType == JournalRequest.AuthorFilterType.CUSTOM) ? getCustomAuthors(query.getContext(), sourceQueryProps) : ImmutableSet.of();
		return StaticFilterProvider.createInstance(authorFilterType, authors, getEntryTypesFilter(general));
	}
	
	
	/**
	 * Builds up to four independent parts: a scoped full-text expression, an index-type
	 * expression, an incomplete-status filter and a no-goal filter. It joins them as a
	 * conjunction, and each part stays null when its condition is not met.
	 */
	public static final SearchExpression getSearchExpression(UnifiedSearchQuery query, GetProperty sourceQueryProps, AbstractEntrySearchSource.GeneralParameters general) {
		
		final Context context = query.getContext();
		
		query.getCurrentGoalId();
		
		SearchExpression scopedFullText = null;
		if (query.hasRealText()) {
			final StringBuilder scopedFullTextSpec = new StringBuilder(100);
			// The query text becomes a content expression with prefix wildcards, limited to the
			// caller's search scope.
			scopedFullTextSpec.append(NativeFulltextSearchUtil.createContentSearchExpressionString(query.getText(), SearchQuery.WildcardMode.PREFIX, general.getSearchScope(), false));
			
			// Only a suggestion search with substantial text on exactly one planning type (goal,
			// milestone, task or event) also matches by project name. The OR separator makes
			// either the content or the project name enough.
			if (query.hasSubstantialText() && "suggestion".equals(general.getSearchScope())) {
				// we're trying to find an item, maybe the user entered a project name
				if (general.hasSingleIndexEntryType()) {
					final String onlyTypeName = general.getOnlyIndexTypeName();
					switch(onlyTypeName) {
						case "goal", "milestone", "task", "event": {
							scopedFullTextSpec.append(SearchExpressionBuilder.StandardBinaryOperator.OR.getInfixOperandSeparator());
							scopedFullTextSpec.append(getProjectNameFilter(query.getText()));
							break;
						}
					}
				}
			}
			
			// If the built infix text does not parse, the warning is logged and the full-text part
			// stays null, so the search goes ahead without a text constraint.
			try {
				scopedFullText = SearchExpressionBuilder.createSearchExpressionFromInfix(query.getContext(), null, scopedFullTextSpec.toString());
			} catch (InvalidSearchException e) {
				Debug.logWarning(Debug.sdk, e, "Failed to create fulltext query for suggestions: " + scopedFullTextSpec);
			}
		}
		
		SearchExpression types = null;
		// The type expression is added only when templates are included and the caller restricted
		// the index entry types; otherwise no type part is built here.
		if (general.includeTemplates() && !CollectionsUtil.isNullOrEmpty(general.getRequestedIndexEntryTypes())) {
			// We want to look for templates, and the caller has set up a limit on the requested index entry types:
			types = SdkServiceUtil.getSearchForIndexTypes(query.getContext(), general.getRequestedIndexEntryTypes(), false);
		}
		
		SearchExpression completionStatusFilter = null;
		// Incomplete-status filtering applies only when filter_tododone is set and
		// filter_tododone_include_closed is not.
		if (sourceQueryProps.getBooleanProperty("filter_tododone") && 
				!sourceQueryProps.getBooleanProperty("filter_tododone_include_closed")) {
			try {
				completionStatusFilter = context.getSdkFactory().createInfixExpression(SearchExpressionBuilder.getIncompleteStatusFilterSearchExpression());
			} catch (InvalidSearchException e) {
				// not expected
				Debug.logWarning(Debug.unifiedsearch, e, "Failed to set up incomplete status filter for " + query);
			}
		}
		
		SearchExpression noGoals = null;
		// With anyMilestone set, items bound to a goal are excluded.
		if (general.anyMilestone()) {
			// if any milestone: filter to exclude anything with a goal
			noGoals = SearchExpressionBuilder.createSearchExpressionSafe(context.getDefaultJournalRequest(), getNoGoalFilter());
		}
		
		return SearchExpression.getConjunction(scopedFullText, types, completionStatusFilter, noGoals);
	}
	
	
	/** Get a project-name filter for a text value */
	private static final String getProjectNameFilter(String queryText) {
		return SearchExpressionBuilder.getFilterExpression("project_name", queryText);
	}
	
	/** Filter for "no goal" */
	private static final String getNoGoalFilter() {
		return SearchExpressionBuilder.getFilterExpression("goal", "");
	}
	
	
	/**
	 * Arguably this belongs in FilterProvider / StaticFilterProvider
	 */
	public static final Set<String> getEntryTypesFilter(AbstractEntrySearchSource.GeneralParameters general) {
		// A null type set falls back to "normal", plus "template" when templates are included. A
		// non-null set, even an empty one, is mapped to its element names as given.
		if (general.getRequestedIndexEntryTypes() == null) {
			if (general.includeTemplates()) {
				return ImmutableSet.of("normal", "template");
			}
			return ImmutableSet.of("normal");
		} else {
			return ImmutableSet.copyOf(general.getRequestedIndexEntryTypes().stream().map(ConfiguredElement::getName).iterator());
		}
	}
	
	
	public static final JournalRequest.AuthorFilterType getAuthorFilterType(GetProperty sourceQueryProps) {
		// Reads filter_author_type, with EVERYONE as the default passed to fromName.
		return JournalRequest.AuthorFilterType.fromName(sourceQueryProps.getProperty("filter_author_type"), JournalRequest.AuthorFilterType.EVERYONE);
	}
	
	/** For AuthorFilterType#CUSTOM */
	public static final ImmutableSet<User> getCustomAuthors(Context context, GetProperty sourceQueryProps) {
		// Resolves the filter_author_ids property value into users through the SDK factory and
		// keeps them in an immutable set.
		return ImmutableSet.copyOf(context.getSdkFactory().createUsersFromIdsOrNames(sourceQueryProps.getProperty("filter_author_ids")));
	}

	
	private EntryQueryJournalRequestModifications(Context context, AbstractEntrySearchSource.GeneralParameters general,
			String proj, char volume, JournalRequest.FilterProvider filterProvider, SearchExpression useSearch) {
		this.context = context;
		this.general = general;
		
		this.proj = proj;
		this.volume = volume;
		this.filterProvider = filterProvider;
		this.useSearch = useSearch;
	}
	
	
	@Override
	public final JournalRequest.FilterProvider getFilterProvider() {
		return filterProvider;
	}

	@Override
	public final String getRequestType() {
		// null for no-layer search
		return null;
	}

	@Override
	public final String getRenderer() {
		return null;
	}
	
	@Override
	public final String getVolume() {
		return String.valueOf(volume);
	}

	@Override
	public final String getCommentVolume() {
		return null;
	}
	
	
	@Override
	public final String getFocusRangeStartDate() {
		return null;
	}

	@Override
	public final String getFocusRangeEndDate() {
		return null;
	}
	
	@Override
	public final String getFocusRangeSlice() {
		return null;
	}

	@Override
	public final Date getCurrentFocusRangeFocusDate() {
		return null;
	}
	
	@Override
	public final DateRange getFocusRange() {
		// Builds an all-dates range from today's date instead of returning null like the other
		// focus-range getters.
		return StandardDateRange.createSimpleAllInstance(context.getTodaysDate());
	}
	
	@Override
	public final String getProj() {
		return proj;
	}
	
	@Override
	public final String getFind() {
		// find is never used for no-layer search:
		return null;
	}
	
	@Override
	public final String getSearch() {
		// Callers get an empty string rather than null when no search expression was built.
		if (useSearch == null) {
			// never return null...
			return "";
		} else {
			return useSearch.getInfixExpression();
		}
	}
	
	@Override
	public final Class<? extends EntryFormat> getDefaultEntryFormat() {
		return null;
	}
	
	@Override
	public final Class<? extends EntryFormat> getEntryFormat() {
		return null;
	}
	
	@Override
	public final int getSort() {
		return 25;
	}
	
	@Override
	public final Comparator<? super Entry> getCustomSortComparator() {
		return null;
	}
	
	@Override
	public final String getExcludeEntryTypes() {
		return null;
	}

	@Override
	public final String getIncludeEntryTypes() {
		return null;
	}
	
	
	@Override
	public final boolean skipComments() {
		return false;
	}
	
	@Override
	public final Iterable<SearchModification> getStandardSearchModifications() {
		return ImmutableList.of();
	}
	
	
	@Override
	public final Iterable<SearchModification> getCustomSearchModifications() {
		return ImmutableList.of();
	}
	
	@Override
	public final int getSuggestedMaxCandidateResults() {
		return 100;
	}
	
	
	public final AbstractEntrySearchSource.GeneralParameters getGeneralParameters() {
		return general;
	}
	
	
	public final JournalRequest createJournalRequest(Scope scope) {
		// Starts from the scope's current request, works on the result of copy(), and applies this
		// object's settings to it.
		final JournalRequest jreq = scope.getCurrentJournalRequest().copy();
		setUpJournalRequest(jreq);
		return jreq;
	}
	
	public final JournalRequest createJournalRequest() {
		// Same as the scoped overload, but starts from the context's default journal request.
		final JournalRequest jreq = context.getDefaultJournalRequest().copy();
		setUpJournalRequest(jreq);
		return jreq;
	}
	
	
	/** Set up the journal request based on our parameters and journal request modifications */
	public final void setUpJournalRequest(JournalRequest jreq) {
		
		// The sticky modifications are applied first, so the settings below come after them and
		// take precedence for draft preview, hidden articles, chunking and images.
		QueryBuilder.applyStickyJournalRequestModifications(this, jreq, context.getCurrentScope());
		
		jreq.setDraftPreviewMode(general.draftPreviewMode());
		jreq.setIncludeHiddenArticles(general.includeHidden());
		
		// The offset is 0 and the limit is the caller's maximum results, so only that many leading
		// results are requested.
		QueryBuilder.modifyJournalRequestForNoChunking(jreq, 0, general.getMaxResults());
		
		// no images for unified search:
		jreq.setShowImages(false);
	}

}
