/*
 * Turns a unified search query into the fixed set of parameters for an entry search on a search
 * engine. The static factory builds every value once: the query string, the query type, the list
 * of filters, the comma-separated entry types, the project and the template flag. The private
 * constructor only stores these values, and the getters return them unchanged. Query and filter
 * building read the same request modifications (search scope, requested index entry types,
 * only-index-type name, filter provider), so a change there affects both. Mode, sort order,
 * statuses and attributes are constant for every instance.
 */
package com.bralatix.sdk.search.unified;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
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
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.search.SimpleSearchFilter;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.ProjectNameEntryField;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Search parameters for entry queries made by the unified search sources.
 *
 */
public final class EntryQuerySearchParameters extends SearchQuery.AbstractParameters {

	/**
	 * Convenience overload that takes the query and the source's query properties from the find
	 * context and delegates to the other factory.
	 */
	public static final EntryQuerySearchParameters createInstance(UnifiedSearchFindContext<Entry> findContext, SearchEngine<?, ?> engine, EntryQueryJournalRequestModifications mods) {
		return createInstance(findContext.getQuery(), findContext.getSourceQueryProperties(), engine, mods);
	}

	/**
	 * The arguments are evaluated in order: query text, query type, filters, type list, project,
	 * then the template flag read from the source's query properties.
	 */
	public static final EntryQuerySearchParameters createInstance(UnifiedSearchQuery query, GetProperty sourceQueryProps, SearchEngine<?, ?> engine, EntryQueryJournalRequestModifications mods) {
		return new EntryQuerySearchParameters(
				getQuery(query, mods, engine),
				getQueryType(query, mods),
				getFilters(query, mods, engine),
				getBasicEntryTypesParam(mods.getGeneralParameters().getRequestedIndexEntryTypes()),
				mods.getProj(),
				AbstractEntrySearchSource.GeneralParameters.includeTemplates(sourceQueryProps)
				);
	}

	/**
	 * Returns "adv" only when there is query text and the scope is "title" or "suggestion". With
	 * no text, with any other scope, or with a null scope (the case null branch), it returns "s".
	 */
	private static final String getQueryType(UnifiedSearchQuery query, EntryQueryJournalRequestModifications mods) {
		if (query.hasQueryText()) {
			final String searchScope = mods.getGeneralParameters().getSearchScope();
			switch (searchScope) {
				case "title":
				case "suggestion":
					return "adv";
				case null, default:
					return "s";
			}
		} else {
			return "s";
		}
	}

	/**
	 * With no requested types it falls back to a fixed default list, joined into
	 * "e,c,m,goal,milestone,task,event,status". Otherwise it joins the expanded basic type names,
	 * so "normal" plus "task" gives "e,c,m,task".
	 */
	private static final String getBasicEntryTypesParam(Set<IndexEntryType> requestedTypes) {
		if (CollectionsUtil.isNullOrEmpty(requestedTypes)) {
			return StringUtil.join(ImmutableList.of("e", "c", "m", "goal", "milestone", "task", "event", "status"), ',');
		} else {
			return StringUtil.join(getBasicEntryTypesSpecs(requestedTypes), ',');
		}
	}

	/**
	 * Get the query itself.
	 * <ul>
	 * <li> With no query text, return a query for <tt>*:*</tt>.
	 * <li> In the case of simple query text, return a truncated string search based on either the entry title or the whole entry
	 * <li> In the case of suggestions, do the above, and add a Lucene query for matching project names.
	 * </ul>
	 */
	private static final String getQuery(UnifiedSearchQuery query, EntryQueryJournalRequestModifications mods, SearchEngine<?, ?> engine) {
		// With no query text the query matches everything, and the scope and suggestion parts are
		// never computed.
		if (!query.hasQueryText()) {
			return "*:*";
		}
		final String searchScope = mods.getGeneralParameters().getSearchScope();
		boolean suggestion = "suggestion".equals(searchScope);

		final String queryText = query.getText();

		// 1. Normal truncated query
		final String basicQueryPart = engine.getQueryHelper().createQueryString(queryText, SearchQuery.WildcardMode.PREFIX, searchScope, false);

		// 2. Exact query on the scope's field
		final StringBuilder exactQueryPart = new StringBuilder();
		// When the helper reports no field name for the scope, the exact part stays an empty
		// builder and is still passed to the join.
		String useFieldName = engine.getQueryHelper().getUseFieldName(searchScope);
		if (useFieldName != null) {
			exactQueryPart.append(useFieldName).append(':');
			// Text that is already single- or double-quoted is used as it is. Otherwise it is
			// wrapped in double quotes, so foo on field F becomes F:"foo".
			if (StringUtil.isSingleOrDoubleQuoted(queryText)) {
				exactQueryPart.append(queryText);
			} else {
				exactQueryPart.append('"').append(queryText).append('"');
			}
		}

		// 3. Project name matching (suggestion mode only)
		final String suggestionQueryPart;
		// The project-name part is computed only in suggestion scope. In any other scope it is
		// null.
		if (suggestion) {
			suggestionQueryPart = getSuggestionsQueryPart(query, mods);
		} else {
			suggestionQueryPart = null;
		}

		// The parts are joined with " OR " in this order: the parenthesized basic part, the exact
		// part, then the suggestion part.
		return StringUtil.join(Arrays.asList(
				// Put the basic clause in parentheses so the boolean-OR applies to the clauses here only
				"(" + basicQueryPart + ")",
				exactQueryPart,
				suggestionQueryPart),
				" OR ");
	}

	/**
	 * Filters are added in a fixed order: types, authors, goal, completion status. addFilter drops
	 * any null, so the list holds only the filters that apply and may be empty.
	 */
	private static final ImmutableList<SearchFilter> getFilters(UnifiedSearchQuery query, EntryQueryJournalRequestModifications mods, SearchEngine<?, ?> engine) {
		ImmutableList.Builder<SearchFilter> filters = ImmutableList.builder();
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

	/**
	 * Returns null, meaning no type restriction, when no types are requested. Otherwise it builds
	 * one match-any filter over two fields: "type" with the basic names ("normal" becomes e, c, m)
	 * and "_class_s" with the class names ("normal" becomes "_default").
	 */
	private static final SearchFilter getTypesFilter(UnifiedSearchQuery query, EntryQueryJournalRequestModifications mods, SearchEngine<?, ?> engine) {
		final Set<IndexEntryType> requestedTypes = mods.getGeneralParameters().getRequestedIndexEntryTypes();
		if (CollectionsUtil.isNullOrEmpty(requestedTypes)) {
			return null;
		}

		final Map<String, Set<String>> typesFilterMap = ImmutableMap.of(
				"type", getBasicEntryTypesSpecs(requestedTypes),
				"_class_s", getEntryClassTypesSpecs(requestedTypes)
				);

		return new SimpleSearchFilter(EntryField.createAnySearchFilter(typesFilterMap));
	}

	private static final SearchFilter getAuthorsFilter(UnifiedSearchQuery query, EntryQueryJournalRequestModifications mods, SearchEngine<?, ?> engine) {
		final JournalRequest.FilterProvider filters = mods.getFilterProvider();
		if (filters.getAuthorFilterType() == JournalRequest.AuthorFilterType.CUSTOM) {
			final Set<User> authors = filters.getCustomAuthors();
			if (!CollectionsUtil.isNullOrEmpty(authors)) {
				// The filter is built but not applied.
				new SimpleSearchFilter(
						EntryField.createAnySearchFilter("authorid", () -> authors.stream().mapToInt(User::getId).mapToObj(NativeTypeConversion::intToString).iterator()));
			}
		}

		return null;
	}

	/**
	 * A goal filter applies in three cases. With no current goal, it applies only when the only
	 * index type is "milestone" and unbound milestones are included; then it is the no-goal
	 * filter. With a goal, that same milestone case allows either that goal or no goal, and every
	 * other case requires that specific goal.
	 */
	private static final SearchFilter getGoalFilter(UnifiedSearchQuery query, EntryQueryJournalRequestModifications mods, SearchEngine<?, ?> engine) {
		TractionId goalId = query.getCurrentGoalId();
		boolean milestones = "milestone".equals(mods.getGeneralParameters().getOnlyIndexTypeName());

		if (goalId == null) {
			if (milestones && mods.getGeneralParameters().includeUnboundMilestones()) {
				return engine.getQueryHelper().getFilterNoGoal();
			} else {
				return null;
			}
		}

		if ("milestone".equals(mods.getGeneralParameters().getOnlyIndexTypeName()) && mods.getGeneralParameters().includeUnboundMilestones()) {
			return engine.getQueryHelper().getFilterSpecificGoalOrNoGoal(goalId);
		} else {
			return engine.getQueryHelper().getFilterSpecificGoal(goalId);
		}
	}

	private static final SearchFilter getCompletionStatusFilter(UnifiedSearchQuery query, EntryQueryJournalRequestModifications mods, SearchEngine<?, ?> engine) {
		// A filter is built only when completion-status filtering is on and closed items are
		// excluded. In every other case there is no filter.
		if (mods.getGeneralParameters().filterCompletionStatus() && !mods.getGeneralParameters().filterCompletionStatusIncludeClosed()) {
			final com.bralatix.sdk.Context context = query.getContext();
			Project[] projects = QueryBuilder.getProjectsSpecial(context, mods.getProj());
			try {
				// ::*:todo
				Stream<LabelName> todos = Arrays.stream(context.getRapidSelector().parseLabelNames("::*:todo", null));
				if (projects != null) {
					Set<Project> asSet = ImmutableSet.copyOf(projects);
					todos = todos.filter(labelName -> asSet.contains(labelName.getProject()));
				}
				return engine.getQueryHelper().createAnyLabelNameFilter(todos.collect(Collectors.toList()));
			} catch (UnrecognizedLabelException e) {
				Debug.logWarning(e, "");
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Get a part of the Lucene query containing things to match additionally in suggestion mode.
	 */
	private static final String getSuggestionsQueryPart(UnifiedSearchQuery query, EntryQueryJournalRequestModifications mods) {
		// StringUtils.length returns 0 for null, so null, empty and one-character texts add no
		// suggestion part.
		if (StringUtils.length(query.getText()) <= 1) {
			return null;
		}
		// Project-name matching is added only when the only index type is goal, milestone, task or
		// event. A null type name falls to the null branch instead of throwing.
		switch (mods.getGeneralParameters().getOnlyIndexTypeName()) {
			case "goal":
			case "milestone":
			case "task":
			case "event":
				return getProjectNameSuggestionsQueryPart(query);

			case null, default:
				return null;
		}
	}

	private static final String getProjectNameSuggestionsQueryPart(UnifiedSearchQuery query) {
		// A trailing "*" is removed before the project lookup, so "abc*" looks up "abc".
		Iterator<UnifiedSearchResult<? extends Project>> projectResults = ProjectNameEntryField.findProjects(query.getContext(), StringUtils.removeEnd(query.getText(), "*"));
		// Each project found becomes a "p:<id>" clause, and the clauses are joined with " OR ",
		// for example "p:12 OR p:34". With no projects the result is null.
		if (projectResults.hasNext()) {
			return StringUtil.join(Iterators.transform(projectResults, result -> {
				Project project = result.getObject();
				return "p:" + project.getId();
			}), " OR ");
		}
		return null;
	}

	/**
	 * A LinkedHashSet keeps the first-seen order and removes duplicates. Requesting "normal"
	 * together with "e" still yields e, c, m only once each.
	 */
	private static final Set<String> getBasicEntryTypesSpecs(Set<IndexEntryType> requestedTypes) {
		Set<String> useTypes = new LinkedHashSet<>();
		for (IndexEntryType type : requestedTypes) {
			if ("normal".equals(type.getName())) {
				// "normal" expands to the basic types e, c and m.
				useTypes.add("e");
				useTypes.add("c");
				useTypes.add("m");
			} else {
				useTypes.add(type.getName());
			}
		}
		return useTypes;
	}

	/**
	 * Mirrors getBasicEntryTypesSpecs for the "_class_s" field, where "normal" maps to the single
	 * name "_default" instead of three basic types.
	 */
	private static final Set<String> getEntryClassTypesSpecs(Set<IndexEntryType> requestedTypes) {
		Set<String> useTypes = new LinkedHashSet<>();
		for (IndexEntryType type : requestedTypes) {
			if ("normal".equals(type.getName())) {
				useTypes.add("_default");
			} else {
				useTypes.add(type.getName());
			}
		}
		return useTypes;
	}

	private EntryQuerySearchParameters(final String queryText, final String queryType, final ImmutableList<SearchFilter> filters, final String types, final String proj, final boolean includeTemplates) {
		this.queryText = queryText;
		this.queryType = queryType;
		this.filters = filters;
		this.types = types;
		this.proj = proj;
		this.includeTemplates = includeTemplates;
	}

	private final String queryText;

	private final String queryType;

	private final ImmutableList<SearchFilter> filters;

	private final String types;

	private final String proj;

	private final boolean includeTemplates;

	@Override
	public final SearchQuery.RequestedMode getRequestedMode() {
		// Every instance reports suggestions mode, whatever the search scope.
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
	public List<? extends SearchFilter> getFilters() {
		return filters;
	}

	@Override
	public String getSortBy() {
		// Results are always sorted by "rank".
		return "rank";
	}

	@Override
	public String getTypes() {
		return types;
	}

	@Override
	public String getStatuses() {
		// Comma-separated list of status characters.
		return StringUtil.join(ImmutableList.of(Status.DRAFT, Status.PUBLISHED, Status.LOCKED, Status.UNLOCKED).stream().map(Status::getChar).iterator(), ',');
	}

	@Override
	public String getProj() {
		return proj;
	}

	@Override
	public boolean includeTemplates() {
		return includeTemplates;
	}

	/**
	 * The only attribute is "showDuplicates", which is always "true". Any other name returns null,
	 * and no complete values are ever reported.
	 */
	private final SearchQuery.Attributes attrs = new SearchQuery.Attributes() {

		@Override
		public final String getProperty(String name) {
			if ("showDuplicates".equals(name)) {
				return NativeTypeConversion.booleanToString(true);
			}
			return null;
		}

		@Override
		public final String[] getPropertyNames() {
			return new String[] { "showDuplicates" };
		}

		@Override
		public final void foreachCompleteValue(String name, Consumer<String> callback) {
			// nothing
		}

	};

	@Override
	public final SearchQuery.Attributes getAttributes() {
		return attrs;
	}

}
