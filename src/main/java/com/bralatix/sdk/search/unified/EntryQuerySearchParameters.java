package com.bralatix.sdk.search.unified;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.search.QueryHelper;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.search.SimpleSearchFilter;
import com.bralatix.sdk.token.ProjectNameEntryField;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Strings;

/**
 * SearchQuery.Parameters parameters.
 * 
 * TBD: do we even need Context anymore? We could probably get everything we need for JR-based filtering
 * from a JournalRequest instance. All the GeneralParameters stuff shouldn't be needed either: types, projects, whatever.
 *
 */
public final class EntryQuerySearchParameters extends SearchQuery.AbstractParameters {

	private final String queryText;
	private final String queryType;
	
	private final ImmutableList<SearchFilter> filters;
	private final String types;
	
	private final String proj;
	private final boolean includeTemplates;
	
	
	
	/**
	 * Fixed attributes: only showDuplicates is exposed, and it is always true. Other names return
	 * null.
	 */
	private final SearchQuery.Attributes attrs = new SearchQuery.Attributes() {
		@Override
		public final void foreachCompleteValue(String name, Consumer<String> callback) {
		}

		@Override
		public final String getProperty(String name) {
			if ("showDuplicates".equals(name)) {
				return NativeTypeConversion.booleanToString(true);
			}
			return null;
		}

		@Override
		public final Set<String> getPropertyNames() {
			return ImmutableSet.of("showDuplicates");
		}
	};
	
	
	
	
	public static final EntryQuerySearchParameters createInstance(UnifiedSearchFindContext<Entry> findContext, SearchEngine engine, EntryQueryJournalRequestModifications mods) {
		return createInstance(findContext.getQuery(), findContext.getSourceQueryProperties(), engine, mods);
	}
	
	public static final EntryQuerySearchParameters createInstance(UnifiedSearchQuery query, GetProperty sourceQueryProps, SearchEngine engine, EntryQueryJournalRequestModifications mods) {
		// The query text, query type and filters are all derived from the same mods, so they stay
		// consistent with the journal request side.
		return new EntryQuerySearchParameters(getQuery(query, mods, engine), getQueryType(query, mods, engine), getFilters(query, mods, engine), 
				getBasicEntryTypesParam(mods.getGeneralParameters().getRequestedIndexEntryTypes()), mods.getProj(),
				AbstractEntrySearchSource.GeneralParameters.includeTemplates(sourceQueryProps));
	}
	
	
	private static final String getQueryType(UnifiedSearchQuery query, EntryQueryJournalRequestModifications mods, SearchEngine engine) {
		if (query.hasRealText()) {
			return engine.getQueryHelper().getSearchType(mods.getGeneralParameters().getSearchScope());
		} else {
			// Without real text the query is "*:*" (see getQuery), so the type is fixed at "s" and
			// the scope-based type is not used.
			return "s";
		}
	}
	
	
	private static final String getBasicEntryTypesParam(Set<IndexEntryType> requestedTypes) {
		if (CollectionsUtil.isNullOrEmpty(requestedTypes)) {
			// With no requested types, the default list covers normal entries (e, c, m), the
			// planning types and status.
			return StringUtil.join(ImmutableList.of(
					"e", "c", "m",
					"goal", "milestone", "task", "event", 
					"status"), ',');
		} else {
			return StringUtil.join(getBasicEntryTypesSpecs(requestedTypes), ',');
		}
	}

	
	private static final String getQuery(UnifiedSearchQuery query, EntryQueryJournalRequestModifications mods, SearchEngine engine) {
		// With no usable text, match everything and let the filters narrow the results.
		if (!query.hasRealText()) {
			return "*:*";
		}
		
		final String searchScope = mods.getGeneralParameters().getSearchScope();
		final boolean suggestion = "suggestion".equals(searchScope);
		
		final QueryHelper queryHelper = engine.getQueryHelper();

		final List<String> parts = new ArrayList<>(3);
		final String queryText = query.getText();
		
		// The parts are split without wildcards and then each one is given a prefix wildcard.
		// Several parts are grouped in parentheses as a conjunction.
		final List<String> basicParts = queryHelper.getQueryPartsFromFulltextQuery(searchScope, queryText, SearchQuery.WildcardMode.NONE).stream().map(part -> SearchQuery.WildcardMode.PREFIX.apply(part, true, true)).toList();
		if (basicParts.isEmpty()) {
			return "*:*";
		} else {
			if (basicParts.size() == 1) {
				parts.add(basicParts.getFirst());
			} else {
				parts.add("(" + queryHelper.getConjunctionQuery(basicParts) + ")");
			}
		}

		final String useFieldName = queryHelper.getUseFieldName(searchScope);
		if (useFieldName != null) {
			parts.add(queryHelper.createLiteralFieldScopedQueryTerm(useFieldName, queryText));
		}
		
		// The suggestion part may be null, for example when the text is one character or the type
		// does not qualify. This relies on getDisjunctionQuery tolerating that null.
		if (suggestion) {
			parts.add(getSuggestionsQueryPart(query.getContext(), queryText, mods, engine));
		}
		// The basic, field and suggestion parts are OR'ed together, so any one of them can produce
		// a match.
		return engine.getQueryHelper().getDisjunctionQuery(parts);
	}

	
	/**
	 * The filters to be used conjunctively.
	 * 
	 * The different filter types (authors, projects, etc...) are AND'ed together (e.g. to create a narrow result set, especially if the query is null).
	 * Within a given filter type, the values are OR'd together. For instance 2 or more projects would mean
	 * content that belongs to *any* of the projects will pass the constraint. (E.g. even though it's an AND constraint, having *all* of
	 * the projects assigned wouldn't be a requirement.)
	 * Helper utilities exists to create filters of different forms.
	 * For custom use cases, the maps can be built on the fly so that AND/OR semantics can be programmatically controlled. 
	 * @return the filters
	 */
	@Override
	public List<? extends SearchFilter> getFilters() {
		return filters;
	}
	
	/**
	 * Null filters are skipped by addFilter, so the list holds only the constraints that actually
	 * apply and may be empty.
	 */
	private static final ImmutableList<SearchFilter> getFilters(UnifiedSearchQuery query, EntryQueryJournalRequestModifications mods, SearchEngine engine) {
		final ImmutableList.Builder<SearchFilter> filters = ImmutableList.builder();
		addFilter(filters, getTypesFilter(query, mods, engine));
		addFilter(filters, getAuthorsFilter(query, mods, engine));
		addFilter(filters, getGoalFilter(query, mods, engine));
		addFilter(filters, getCompletionStatusFilter(query, mods, engine));
		return filters.build();
	}
	
	
	private static final void addFilter(ImmutableList.Builder<SearchFilter> filters, SearchFilter filter) {
		if (filter != null) {
			filters.add(filter);
		}
	}
	
	private static final SearchFilter getTypesFilter(UnifiedSearchQuery query, EntryQueryJournalRequestModifications mods, SearchEngine engine) {
		final Set<IndexEntryType> requestedTypes = mods.getGeneralParameters().getRequestedIndexEntryTypes();
		if (CollectionsUtil.isNullOrEmpty(requestedTypes)) {
			// no type filter
			return null;
		} else {
			// "normal" maps to e/c/m under type and to "_default" under _class_s. Other type names
			// are passed through unchanged under both keys.
			final Map<String, Set<String>> typesFilterMap = ImmutableMap.of("type", getBasicEntryTypesSpecs(requestedTypes), "_class_s", getEntryClassTypesSpecs(requestedTypes));
			return new SimpleSearchFilter(SearchFilter.createAnyEncoding(typesFilterMap));
		}
	}
	
	private static final SearchFilter getAuthorsFilter(UnifiedSearchQuery query, EntryQueryJournalRequestModifications mods, SearchEngine engine) {
		final JournalRequest.FilterProvider filters = mods.getFilterProvider();
		
		// Authors are filtered only for the CUSTOM type with a non-empty author set. Any other
		// case applies no author filter.
		if (filters.getAuthorFilterType() == JournalRequest.AuthorFilterType.CUSTOM) {
			final Set<? extends User> authors = filters.getCustomAuthors();
			if (!CollectionsUtil.isNullOrEmpty(authors)) {
				final SearchFilter authorsFilter = new SimpleSearchFilter(SearchFilter.createAnyEncoding("authorid", () -> authors.stream().mapToInt(User::getId).mapToObj(NativeTypeConversion::intToString).iterator()));
				return authorsFilter;
			}
		}
		
		return null;
	}
	
	private static final SearchFilter getGoalFilter(UnifiedSearchQuery query, EntryQueryJournalRequestModifications mods, SearchEngine engine) {
		final TractionId goalId = query.getCurrentGoalId();
		final boolean milestones = "milestone".equals(mods.getGeneralParameters().getOnlyIndexTypeName());

		// Without a current goal, only "no goal" is filtered, and only when just milestones are
		// requested and unbound milestones are included. With a goal, that goal is allowed, plus
		// "no goal" under the same milestone condition.
		if (goalId == null) {
			if (milestones && mods.getGeneralParameters().includeUnboundMilestones()) {
				// no goal (also indexed for non-milestones but we shouldn't exclude them here)
				return engine.getQueryHelper().getFilterNoGoal();
			} else {
				return null;
			}
			
		} else if (milestones && mods.getGeneralParameters().includeUnboundMilestones()) {
			return engine.getQueryHelper().getFilterSpecificGoalOrNoGoal(goalId);
		} else {
			return engine.getQueryHelper().getFilterSpecificGoal(goalId);
		}
	}
	
	
	private static final SearchFilter getCompletionStatusFilter(UnifiedSearchQuery query, EntryQueryJournalRequestModifications mods, SearchEngine engine) {
		if (mods.getGeneralParameters().filterCompletionStatus() && !mods.getGeneralParameters().filterCompletionStatusIncludeClosed()) {
			// filter out completed action labels
			
			final Context context = query.getContext();
			
			final Set<? extends Project> projects = QueryBuilder.getProjectsSpecial(context, mods.getProj());
			
			try {
				// we want the wildcard to search for labels across all supported label types, so that the index is
				// used and we don't have to do a more laborious search to find what actually has statuses...
				Set<? extends LabelName> todos = context.getRapidSelector().parseLabelNames("::*:todo", null);
				
				if (projects != null) {
					// narrow this to the requested projects (for efficiency)
					// TBD: confirm this works with the wildcard hashtag
					todos = todos.stream().filter(labelName -> projects.contains(labelName.getProject())).collect(Collectors.toCollection(LinkedHashSet::new));
				}
				
				return engine.getQueryHelper().createAnyLabelNameFilter(todos);
				
			} catch (UnrecognizedLabelException e) {
				Debug.logWarning(e, ""); // shouldn't happen...
				return null;
			}
			
		} else {
			return null;
		}
	}
	
	
	
	
	
	/**
	 * Additional fields to search for suggestions
	 */
	private static final String getSuggestionsQueryPart(Context context, String queryText, EntryQueryJournalRequestModifications mods, SearchEngine engine) {
		// Text of one character or less produces no suggestion part.
		if (queryText.length() <= 1) {
			return null;
		}
		
		final String onlyTypeName = mods.getGeneralParameters().getOnlyIndexTypeName();
		return switch(onlyTypeName) {
			case "goal", "milestone", "task", "event" -> {
				yield getProjectNameSuggestionsQueryPart(context, queryText, engine);
			}
			case null, default -> null;
		};
	}
	
	private static final String getProjectNameSuggestionsQueryPart(Context context, String queryText, SearchEngine engine) {
		String useProjectName = queryText;
		// A trailing "*" is stripped before looking up projects by name, for example "alp*"
		// becomes "alp".
		useProjectName = Strings.CS.removeEnd(useProjectName, "*");
		
		final Iterator<UnifiedSearchResult<? extends Project>> projectResults = ProjectNameEntryField.findProjects(context, useProjectName);
		if (projectResults.hasNext()) {
			// Each project that is found becomes a "p" term, and the terms are OR'ed together.
			// When no project is found the result is null.
			return engine.getQueryHelper().getDisjunctionQuery(ImmutableList.copyOf(Iterators.transform(projectResults, result -> {
				return SearchFilter.createEncoding("p", result.getObject().getId());
			})));
		} else {
			return null;
		}
	}
	
	
	private static final Set<String> getBasicEntryTypesSpecs(Set<IndexEntryType> requestedTypes) {
		// A LinkedHashSet keeps the request order and drops duplicates, such as e/c/m added more
		// than once.
		final Set<String> useTypes = new LinkedHashSet<>();
		for (IndexEntryType type: requestedTypes) {
			if ("normal".equals(type.getName())) {
				useTypes.add("e");
				useTypes.add("c");
				useTypes.add("m");
			} else {
				/** TBD: verify this is ok! the planning api entry types line up nicely */
				useTypes.add(type.getName()); 
			}
		}
		return useTypes;
	}
	
	private static final Set<String> getEntryClassTypesSpecs(Set<IndexEntryType> requestedTypes) {
		final Set<String> useTypes = new LinkedHashSet<>();
		for (IndexEntryType type: requestedTypes) {
			if ("normal".equals(type.getName())) {
				useTypes.add("_default");
			} else {
				/** TBD: verify this is ok! the planning api entry types line up nicely */
				useTypes.add(type.getName());
			}
		}
		return useTypes;
	}

	
	
	private EntryQuerySearchParameters(String queryText, String queryType, ImmutableList<SearchFilter> filters, 
			String types, String proj, 
			boolean includeTemplates) {
		this.queryText = queryText;
		this.queryType = queryType;
		
		this.filters = filters;
		this.types = types;
		
		this.proj = proj;
		this.includeTemplates = includeTemplates;
	}
	
	
	@Override
	public final SearchQuery.RequestedMode getRequestedMode() {
		return SearchQuery.RequestedMode.SUGGESTIONS;
	}
	
	

	@Override
	public String getQuery() {
		return queryText;
	}

	@Override
	public String getQueryType() {
		return queryType;
	}

	@Override
	public String getSortBy() {
		return "rank";
	}
	

	@Override
	public String getTypes() {
		return types;
	}

	@Override
	public String getStatuses() {
		// Results are limited to draft, published, locked and unlocked statuses, joined by commas.
		return StringUtil.join(ImmutableList.of(Status.DRAFT, Status.PUBLISHED, Status.LOCKED, Status.UNLOCKED).stream()
				.map(Status::getChar).iterator(), ',');
	}

	
	@Override
	public String getProj() {
		return proj;
	}

	@Override
	public boolean includeTemplates() {
		return includeTemplates;
	}
	
	
	@Override
	public final SearchQuery.Attributes getAttributes() {
		return attrs;
	}

}
