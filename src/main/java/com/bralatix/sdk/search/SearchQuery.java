/*
 * Abstract base for engine-specific search queries. It holds the query text, filters, sort, types,
 * statuses, project scope, date range and attributes set through setters, and gives subclasses
 * helpers for building engine filter strings in createQuery and run. The per-project permission
 * tiers (read drafts, read published, read own, access) are computed lazily on first use from
 * projs and the context's security manager, and then never refreshed, so setProjects must come
 * before anything reads them. Those tiers feed the read and access filter disjunctions and
 * checkCreateQueryX. The status selection becomes an include/exclude map handed entry by entry to
 * addStatusFilter, and suggestion boosting caches one DefaultSuggestionBooster on the query.
 */
package com.bralatix.sdk.search;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.VisibleProjects;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.util.StringEscapeUtil;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.search.shared.tag.QueryDateRangeUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.sdk.search.AbstractSearchFilterTerm;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Q is the type createQuery returns, and both Q and D parameterize the QueryResult that run
 * returns.
 */
public abstract class SearchQuery<Q, D> {

	public static final String SORT_BY_CREATION_DATE_DESCENDING = "newest";

	public static final String SORT_BY_CREATION_DATE_ASCENDING = "oldest";

	public static final String SORT_BY_RELEVANCE_RANK_DESCENDING = "rank";

	public static final String DEFAULT_SIMPLE_QUERY_TYPE = "s";

	public static final String DEFAULT_ADVANCED_QUERY_TYPE = "adv";

	/**
	 * Lazily matches one or more characters up to a whitespace character or the end of input, so
	 * repeated find() on "a b" yields group 1 as "a" and then "b".
	 */
	public static final Pattern TERMS = Pattern.compile("(.+?)(\\s|\\z)");

	protected static final int HARD_CODED_MAX_QUERY_TIME_MS = 100000;

	protected static final int HARD_CODED_MAX_RESULTS = 1000;

	/**
	 * Sort direction prefixes; getSdkSortOrder matches translated sort values such as
	 * "-creationdate" and "+creationdate" that begin with them.
	 */
	public static final char SORT_PREFIX_DESC = '-';

	public static final char SORT_PREFIX_ASC = '+';

	public static final String WILDCARD = "*";

	public static final char WILDCARD_CHAR = '*';

	public static final String WILDCARD_SINGLE = "?";

	public static final char WILDCARD_SINGLE_CHAR = '?';

	/**
	 * getResultsURL treats this match-everything query the same as a null query and writes an
	 * empty query parameter.
	 */
	public static final String DEFAULT_ALL_RESULTS_QUERY = "*:*";

	/**
	 * Raw query text, possibly null; getQueryTerms and toString treat null as an empty string.
	 */
	protected String query;

	/**
	 * Among the code here, only Parameters.getBoostFields reads this; SUGGESTIONS is the only
	 * value that produces boost fields.
	 */
	public enum RequestedMode {
		NORMAL, SUGGESTIONS
	}

	/**
	 * The two flags say whether apply adds a star before the text, after it, or both. PREFIX puts
	 * the star after the text so the part matches as a prefix, and SUFFIX puts it before.
	 */
	public enum WildcardMode {

		// apply to prefix
		PREFIX(false, true),

		// apply to suffix
		SUFFIX(true, false),

		// apply to both prefix and suffix
		PREFIX_AND_SUFFIX(true, true),

		// do not apply
		NONE(false, false);

		private final boolean addStarBefore;

		private final boolean addStarAfter;

		/**
		 * "both" is accepted case-insensitively as a mnemonic for PREFIX_AND_SUFFIX; any other
		 * string goes to enumFromString with the given default.
		 */
		public static final WildcardMode get(String nameOrMnemonic, WildcardMode defaultValue) {
			if ("both".equalsIgnoreCase(nameOrMnemonic)) {
				return PREFIX_AND_SUFFIX;
			} else {
				return ObjectsUtil.enumFromString(WildcardMode.class, nameOrMnemonic, defaultValue);
			}
		}

		/**
		 * Detects the stars already present on a trimmed part, e.g. "*foo*" gives
		 * PREFIX_AND_SUFFIX, "*foo" SUFFIX and "foo*" PREFIX. Parts of length 0 or 1 are always
		 * NONE, so a lone "*" is not read as a wildcard.
		 */
		public static final WildcardMode getForQueryPart(String part) {
			part = StringUtils.trimToEmpty(part);
			int sz = part.length();

			if (sz <= 1) {
				return WildcardMode.NONE;
			}

			if (part.charAt(0) == SearchQuery.WILDCARD_CHAR) {
				if (part.charAt(sz - 1) == SearchQuery.WILDCARD_CHAR) {
					return WildcardMode.PREFIX_AND_SUFFIX;
				} else {
					return WildcardMode.SUFFIX;
				}
			} else if (part.charAt(sz - 1) == SearchQuery.WILDCARD_CHAR) {
				return WildcardMode.PREFIX;
			}

			return WildcardMode.NONE;
		}

		WildcardMode(boolean addStarBefore, boolean addStarAfter) {
			this.addStarBefore = addStarBefore;
			this.addStarAfter = addStarAfter;
		}

		public final String applyToOnlyPart(String part) {
			return apply(part, true, true);
		}

		/**
		 * Only the first part can get a leading star and only the last part a trailing one, so
		 * middle parts of a multi-part query come back unchanged. A star already present is not
		 * doubled: PREFIX_AND_SUFFIX.applyToOnlyPart("foo*") sees existing PREFIX and returns
		 * "*foo*".
		 */
		public final String apply(String part, boolean firstPart, boolean lastPart) {
			if (!firstPart && !lastPart) {
				return part;
			}

			WildcardMode existingWildcardMode = getForQueryPart(part);

			if (firstPart && addStarBefore && !existingWildcardMode.addStarBefore) {
				part = "*" + part;
			}

			if (lastPart && addStarAfter && !existingWildcardMode.addStarAfter) {
				part = part + "*";
			}

			return part;
		}

		/**
		 * Removes one character from each end that this mode's flags name, without checking that
		 * the character is a star. It relies on the mode having been detected from this same part,
		 * as processSinglePart does, e.g. PREFIX_AND_SUFFIX on "*ab*" gives "ab".
		 */
		private final String unapplyForOnlyPart(String part) {
			if (part == null) {
				return null;
			}
			int length = part.length();
			if (addStarBefore && length > 0) {
				if (addStarAfter && length > 1) {
					return part.substring(1, length - 1);
				}
				return part.substring(1);
			} else if (addStarAfter && length > 0) {
				return part.substring(0, length - 1);
			}
			return part;
		}

	}

	/**
	 * originalText is the trimmed input and text is that input with the detected stars removed,
	 * e.g. "  *foo " gives mode SUFFIX, originalText "*foo" and text "foo".
	 */
	public static record WildcardModeResult(WildcardMode mode, String originalText, String text) {

		public static final WildcardModeResult processSinglePart(String part) {
			part = StringUtils.trimToEmpty(part);
			WildcardMode mode = WildcardMode.getForQueryPart(part);
			return new WildcardModeResult(mode, part, mode.unapplyForOnlyPart(part));
		}
	}

	/**
	 * foreachCompleteValue hands over whole stored values, and the default foreachSplitValue wraps
	 * the callback so each value is split on commas before it reaches the caller.
	 */
	public static interface Attributes extends GetProperty {

		void foreachCompleteValue(String name, Consumer<String> callback);

		default void foreachSplitValue(String name, Consumer<String> callback) {
			foreachCompleteValue(name, new ForEachSplitValueCallback(callback));
		}
	}

	/**
	 * Request-side description of a search; AbstractParameters supplies null/false defaults so
	 * implementations override only what they carry.
	 */
	public static interface Parameters {

		default RequestedMode getRequestedMode() {
			return RequestedMode.NORMAL;
		}

		String getQuery();

		String getQueryType();

		List<? extends SearchFilter> getFilters();

		String getSortBy();

		String getTypes();

		String getStatuses();

		String getFacets();

		String getProj();

		String getSimilarTo();

		String getSimilarType();

		QueryDateRangeUtil.QueryDateRange getDateRange();

		boolean includeTemplates();

		Attributes getAttributes();

		GetProperty getOtherProperties();

		default boolean useCaseSensitiveQuery() {
			return false;
		}

		/**
		 * In SUGGESTIONS mode the result always holds "p" and "authorid". A requested type "goal"
		 * adds ownerid and memberid, "task" adds assigneeid, and other types add nothing, so types
		 * goal and task give p, authorid, ownerid, memberid, assigneeid. The set builder collapses
		 * repeats, and every other mode gets an empty set.
		 */
		default Set<String> getBoostFields() {
			if (getRequestedMode() == RequestedMode.SUGGESTIONS) {
				Set<String> requestedTypes = null;
				ImmutableSet.Builder<String> fields = ImmutableSet.builder();
				fields.add("p");
				fields.add("authorid");

				String typesStr = getTypes();
				if (StringUtils.isNotBlank(typesStr)) {
					requestedTypes = new LinkedHashSet<>();
					NativeTypeConversion.stringToList(typesStr, requestedTypes);

					for (String type : requestedTypes) {
						switch (type) {
							case "goal":
								fields.add("ownerid");
								fields.add("memberid");
								break;
							case "task":
								fields.add("assigneeid");
								break;
						}
					}
				}
				return fields.build();
			} else {
				return ImmutableSet.of();
			}
		}
	}

	/**
	 * Every getter returns null and includeTemplates returns false; a null filter list is accepted
	 * by setFilters, which then just clears the current filters.
	 */
	public abstract static class AbstractParameters implements Parameters {

		public AbstractParameters() {}

		@Override
		public String getQuery() {
			return null;
		}

		@Override
		public String getQueryType() {
			return null;
		}

		@Override
		public List<? extends SearchFilter> getFilters() {
			return null;
		}

		@Override
		public String getSortBy() {
			return null;
		}

		@Override
		public String getTypes() {
			return null;
		}

		@Override
		public String getStatuses() {
			return null;
		}

		@Override
		public String getFacets() {
			return null;
		}

		@Override
		public String getProj() {
			return null;
		}

		@Override
		public String getSimilarTo() {
			return null;
		}

		@Override
		public String getSimilarType() {
			return null;
		}

		@Override
		public QueryDateRangeUtil.QueryDateRange getDateRange() {
			return null;
		}

		@Override
		public boolean includeTemplates() {
			return false;
		}

		@Override
		public Attributes getAttributes() {
			return null;
		}

		@Override
		public GetProperty getOtherProperties() {
			return null;
		}
	}

	/**
	 * A filter encoding bound to a SearchEngine, so its terms can be resolved to facet field names
	 * and display names. Equality and hashing use the engine, the parsed terms and the type, so
	 * two filters from different engines never compare equal.
	 */
	public static final class Filter extends AbstractSearchFilter {

		private final SearchEngine engine;

		/**
		 * An existing Filter is reused and rebound only when its engine differs; any other
		 * SearchFilter is rebuilt from its encoding.
		 */
		public static final Filter asQueryFilter(SearchEngine engine, SearchFilter filter) {
			if (filter instanceof Filter) {
				return ((Filter) filter).withEngine(engine);
			} else {
				return new Filter(engine, filter.getEncoding());
			}
		}

		public Filter(SearchEngine engine, String encoding) {
			super(encoding);
			this.engine = engine;
		}

		@Override
		public final boolean equals(Object other) {
			if (other instanceof Filter) {
				Filter otherFilter = (Filter) other;

				return Objects.equals(engine, otherFilter.engine) && terms.equals(otherFilter.terms) && type == otherFilter.type;
			} else {
				return false;
			}
		}

		@Override
		public final int hashCode() {
			return Objects.hash(engine, terms, type);
		}

		@Override
		public final List<? extends SearchFilterTerm> getFilterTerms() {
			// Wraps each raw term in a fresh SearchTerm on every call; the wrappers are not
			// cached.
			return terms.stream().map((term) -> new SearchTerm(term)).collect(Collectors.toList());
		}

		public final List<String> getRawTerms() {
			return terms;
		}

		/**
		 * Indexes the raw terms list, so an index outside it throws IndexOutOfBoundsException from
		 * List.get.
		 */
		public String getTermFieldName(int i) {
			return getTerm(i).getName();
		}

		public String getTermFieldDisplayName(int i) {
			return getTerm(i).getFieldDisplayName();
		}

		public String getTermDisplayName(Context context, int i) {
			return getTerm(i).getFormattedValue(context);
		}

		public final String getFilter() {
			return getEncoding();
		}

		private final SearchFilterTerm getTerm(int i) {
			return new SearchTerm(terms.get(i));
		}

		/**
		 * Compares engines by identity; the original filter is left untouched and a new one is
		 * built when they differ.
		 */
		private final Filter withEngine(SearchEngine withEngine) {
			if (engine == withEngine) {
				return this;
			} else {
				return new Filter(withEngine, encoding);
			}
		}

		/**
		 * Inner rather than static so it can reach the enclosing Filter's engine for facet lookups
		 * and return that Filter from getFilter.
		 */
		private final class SearchTerm extends AbstractSearchFilterTerm {

			public SearchTerm(String term) {
				super(term);
			}

			@Override
			public String getFieldName() {
				// A blank name means a plain keyword term; otherwise the facet is looked up or
				// created with the name doubling as its display name.
				String name = getName();

				if (StringUtils.isBlank(name)) {
					return "keyword";
				} else {
					return engine.getOrCreateFacet(name, name).getFieldName();
				}
			}

			@Override
			public String getFieldDisplayName() {
				String name = getName();
				if (name == null) {
					return i18n.core("Keyword", "Keyword");
				} else {
					return engine.getOrCreateFacet(name, name).getDisplayName();
				}
			}

			@Override
			public String getFormattedValue(Context context) {
				// Splits at the first colon only, then drops a leading ^ and a trailing $ from the
				// value before asking the engine for the bucket display name, e.g. "tag:^urgent$"
				// looks up field "tag", value "urgent". Terms without a colon are shown as
				// written.
				int colon = term.indexOf(':');
				if (colon != -1) {
					String fieldname = term.substring(0, colon);
					String name = term.substring(colon + 1);

					if (name.startsWith("^")) {
						name = name.substring(1);
					}

					if (name.endsWith("$")) {
						name = name.substring(0, name.length() - 1);
					}

					return engine.getFacetBucketDisplayName(context, fieldname, name);
				}

				return term;
			}

			@Override
			protected final SearchFilter getFilter() {
				return Filter.this;
			}

		}

	}

	/**
	 * INTERNAL is the only mode in which checkCreateQueryX skips the permission checks.
	 */
	protected enum ActualMode {
		NORMAL, SUGGESTIONS, INTERNAL
	}

	/**
	 * Final list whose contents setFilter and setFilters replace in place; getFilters exposes it
	 * only as an unmodifiable view.
	 */
	protected final List<Filter> filters = new ArrayList<>();

	protected String searchType;

	protected String sortby;

	protected String similarType;

	protected boolean includeTemplates;

	protected String similarTo;

	/**
	 * Either bound may be null, meaning open-ended; toString prints "after", "before" or
	 * "start-end" according to which are set.
	 */
	protected Date start, end;

	protected String types;

	protected String statuses;

	/**
	 * Project selection string; null means no restriction, and the permission tiers then come from
	 * all of the context's visible projects.
	 */
	protected String projs;

	/**
	 * Null or blank makes getRequestedFacetNames fall back to the user's saved facet preference
	 * for this engine.
	 */
	protected String facets = null;

	protected Attributes attributes = null;

	protected final Context context;

	/**
	 * Created in the constructor but filled only on the first tier request, which reads projs at
	 * that moment.
	 */
	private final ProjectsForPermissionFilters projectsForFilters;

	protected final ActualMode mode;

	/**
	 * Null makes getSuggestionBooster fall back to "p" and "authorid".
	 */
	private Set<String> boostFields;

	/**
	 * Cache owned by DefaultSuggestionBooster.getInstance, replaced whenever its key changes.
	 */
	private DefaultSuggestionBooster booster;

	/**
	 * Holds the four permission tiers of projects used for read and access filters. Each getter
	 * calls ensureComputed, so the tiers are built once from projs and the context and then reused
	 * for the life of the query.
	 */
	private final class ProjectsForPermissionFilters {

		private ImmutableSet<Project> readDrafts;

		private ImmutableSet<Project> readPublished;

		private ImmutableSet<Project> readOwn;

		private ImmutableSet<Project> access;

		public ProjectsForPermissionFilters() {
		}

		public final ImmutableSet<Project> getReadDrafts() {
			ensureComputed();
			return readDrafts;
		}

		public final ImmutableSet<Project> getReadPublished() {
			ensureComputed();
			return readPublished;
		}

		public final ImmutableSet<Project> getReadOwn() {
			ensureComputed();
			return readOwn;
		}

		public final ImmutableSet<Project> getAccess() {
			ensureComputed();
			return access;
		}

		/**
		 * A null readPublished marks "not yet computed"; both compute paths assign all four fields
		 * with non-null sets, so one check covers them all.
		 */
		private final void ensureComputed() {
			if (readPublished == null) {
				compute();
			}
		}

		/**
		 * A non-empty project selection is checked project by project; a blank projs or an
		 * unresolved selection falls back to the user's visible projects.
		 */
		private final void compute() {
			Set<? extends Project> searchProjects = getSearchProjects();

			if (CollectionsUtil.isNullOrEmpty(searchProjects)) {
				computeDefault();
			} else {
				compute(searchProjects);
			}
		}

		/**
		 * Builds disjoint tiers: readPublished excludes draft-readable projects and readOwn
		 * excludes both earlier tiers. readDrafts must be assigned before the readPublished filter
		 * runs, and readPublished before readOwn, because each lambda reads the fields built
		 * earlier. A project in both getReadDrafts and getRead lands only in readDrafts. Access is
		 * copied unchanged.
		 */
		private final void computeDefault() {
			VisibleProjects projects = context.getProjects();
			readDrafts = ImmutableSet.copyOf(projects.getReadDrafts());
			readPublished = ImmutableSet.copyOf(projects.getRead().stream().filter((p) -> {
				return !readDrafts.contains(p);
			}).iterator());
			readOwn = ImmutableSet.copyOf(projects.getReadOwn().stream().filter((p) -> {
				return !readDrafts.contains(p) && !readPublished.contains(p);
			}).iterator());
			access = ImmutableSet.copyOf(projects.getAccess());
		}

		/**
		 * Invalid projects are dropped. Each remaining project goes into the highest tier its
		 * permissions allow and into every lower tier as well, e.g. one passing checkReadQ but not
		 * checkReadDraftsQ lands in readPublished, readOwn and access. A project with no read
		 * permission still lands in access.
		 */
		private final void compute(Set<? extends Project> searchProjects) {
			ImmutableSet.Builder<Project> readDrafts = ImmutableSet.builder();
			ImmutableSet.Builder<Project> readPublished = ImmutableSet.builder();
			ImmutableSet.Builder<Project> readOwn = ImmutableSet.builder();
			ImmutableSet.Builder<Project> access = ImmutableSet.builder();

			TractionSecurityManager sec = context.getSecurityManager();

			// check the read filters
			if (searchProjects != null) {
				for (Project p : searchProjects) {
					if (!p.isValid()) {
						continue;
					}

					if (sec.checkReadDraftsQ(p)) {
						readDrafts.add(p);
						readPublished.add(p);
						readOwn.add(p);
						access.add(p);
					} else if (sec.checkReadQ(p)) {
						readPublished.add(p);
						readOwn.add(p);
						access.add(p);
					} else if (sec.checkReadOwnQ(p)) {
						readOwn.add(p);
						access.add(p);
					} else {
						access.add(p);
					}
				}
			}

			// make the fields
			this.readDrafts = readDrafts.build();
			this.readPublished = readPublished.build();
			this.readOwn = readOwn.build();
			this.access = access.build();
		}

		/**
		 * Tries QueryBuilder's special project syntax first; if that yields nothing, every "::" is
		 * stripped from projs and the rest is resolved as project ids or names.
		 */
		private final Set<? extends Project> getSearchProjects() {
			if (StringUtils.isBlank(projs)) {
				return null;
			}

			Set<? extends Project> fromProjs = QueryBuilder.getProjectsSpecial(context, projs);
			if (CollectionsUtil.isNullOrEmpty(fromProjs)) {
				return context.getSdkFactory().createProjectsFromIdsOrNames(Strings.CS.remove(projs, "::"));
			} else {
				return fromProjs;
			}
		}

		/**
		 * Used by checkCreateQueryX to reject searches over no accessible project; triggers
		 * computation if needed.
		 */
		public final boolean hasAnyAccess() {
			ensureComputed();
			return !access.isEmpty();
		}

		/**
		 * True when any of the three read tiers is non-empty; access alone does not count.
		 */
		public final boolean hasAnyRead() {
			ensureComputed();
			if (readDrafts.isEmpty() && readPublished.isEmpty() && readOwn.isEmpty()) {
				return false;
			}

			return true;
		}

	}

	/**
	 * The permission helper captures nothing yet; it reads context and projs later, when first
	 * asked.
	 */
	protected SearchQuery(Context context, ActualMode mode) {
		this.context = context;
		this.projectsForFilters = new ProjectsForPermissionFilters();
		this.mode = mode;
	}

	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append(getEngine().getName());
		if (searchType != null) {
			ret.append(" ");
			ret.append(searchType);
		}
		ret.append(" query ['");
		ret.append(Objects.toString(query, ""));
		ret.append("'");

		// filters
		if (!filters.isEmpty()) {
			ret.append(" (");
			StringUtil.getNullSkippingJoiner(' ').appendTo(ret, filters);
			ret.append(")");
		}

		// date range
		if (start != null) {
			ret.append(" ");
			if (end != null) {
				ret.append(start);
				ret.append('-');
				ret.append(end);
			} else {
				ret.append("after ");
				ret.append(start);
			}
		} else if (end != null) {
			ret.append(" before ");
			ret.append(end);
		}

		// sort by
		if (!StringUtils.isBlank(sortby)) {
			ret.append(" sorted by ");
			ret.append(sortby);
		}

		ret.append("]");
		return ret.toString();
	}

	public abstract SearchEngine getEngine();

	/**
	 * Sets the fields that results should be boosted on (and thus shown first).
	 * 
	 * @param boostFields
	 */
	public void setBoostFields(Set<String> boostFields) {
		// Stored as given; getSuggestionBooster takes an immutable copy each time it builds its
		// cache key.
		this.boostFields = boostFields;
	}

	/**
	 * Null until setAttributes is called; several attr2 helpers read this field directly.
	 */
	public GetProperty getAttributes() {
		return attributes;
	}

	public void setAttributes(Attributes attributes) {
		this.attributes = attributes;
	}

	/**
	 * Sets the query used to search over the text of the journal.
	 */

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getFilter() {
		// Joins the filters' string forms with single spaces, the same value getResultsURL writes
		// as the filter parameter.
		return StringUtil.join(filters, ' ');
	}

	public void setFilters(List<? extends SearchFilter> filters) {
		this.filters.clear();

		if (filters != null) {
			// Every incoming filter is rebound to this query's engine through asQueryFilter, so
			// getEngine must already be usable when this is called.
			filters.stream().map((filter) -> Filter.asQueryFilter(getEngine(), filter)).forEach(this.filters::add);
		}
	}

	public final List<Filter> getFilters() {
		return Collections.unmodifiableList(filters);
	}

	/**
	 * A null or blank string only clears the filters. Otherwise the trimmed string is split on
	 * spaces by parseQuotedGroupedList, and each piece becomes a Filter on this query's engine.
	 */
	public void setFilter(String filter) {
		filters.clear();

		filter = StringUtils.trimToNull(filter);
		if (filter != null) {
			ArrayList<String> filterStrings = new ArrayList<>();
			StringSplitUtil.parseQuotedGroupedList(filter, filterStrings, " ");

			filterStrings.stream().map(this::createFilter).forEach(this.filters::add);
		}
	}

	/**
	 * Sets the search type (to get basic search rather than advanced search).
	 */

	public String getSearchType() {
		return searchType;
	}

	/**
	 * Blank types are stored as null, so isAdvancedQuery and toString treat them as no search
	 * type.
	 */
	public void setSearchType(String searchType) {
		if (StringUtils.isBlank(searchType)) {
			searchType = null;
		}

		this.searchType = searchType;
	}

	/**
	 * Sets the "sort by" for the query. (actual values vary per-engine)
	 */
	public String getSortBy() {
		return sortby;
	}

	public void setSortBy(String sortby) {
		// The engine translates the value before it is stored, so getSortBy and getSdkSortOrder
		// see the engine-specific form, not the caller's input.
		this.sortby = translateSortBy(sortby);
	}

	/**
	 * Maps the translated sort: "-creationdate" gives 2, "+creationdate" gives 1, null or empty
	 * gives 25 (defaultString turns null into ""), and anything else gives 0.
	 */
	public int getSdkSortOrder() {
		switch (StringUtils.defaultString(sortby)) {
			case "-creationdate":
				return 2;
			case "+creationdate":
				return 1;
			case "":
				return 25;
			default:
				return 0;
		}
	}

	/**
	 * Sets the type of the document this query is the same as.
	 */
	public String getSimilarType() {
		return similarType;
	}

	public void setSimilarType(String similarType) {
		this.similarType = similarType;
	}

	/**
	 * Sets the document's ID that this query returns documents similar to.
	 */
	public String getSimilarTo() {
		return similarTo;
	}

	public void setIncludeTemplates(boolean includeTemplates) {
		this.includeTemplates = includeTemplates;
	}

	public boolean includeTemplates() {
		return includeTemplates;
	}

	public void setSimilarTo(String similarTo) {
		// isWhitespace is true for empty and all-whitespace strings, so those become null; a null
		// argument stays null.
		if (StringUtils.isWhitespace(similarTo)) {
			similarTo = null;
		}

		this.similarTo = similarTo;
	}

	/**
	 * Sets the problem/forum document, or blog/wiki page document types we want to include. Pass null or "" to include
	 * all document types.
	 */
	public String getTypes() {
		return types;
	}

	/**
	 * Same normalization as setSimilarTo, so an empty string also means all types.
	 */
	public void setTypes(String types) {
		if (StringUtils.isWhitespace(types)) {
			types = null;
		}

		this.types = types;
	}

	public String getStatuses() {
		return statuses;
	}

	/**
	 * Normalizing to null matters: a null statuses triggers the hide-hidden default in
	 * getStatusesForFiltering.
	 */
	public void setStatuses(String statuses) {
		if (StringUtils.isWhitespace(statuses)) {
			statuses = null;
		}

		this.statuses = statuses;
	}

	/**
	 * Sets advanced date range -- restrict results to the given date range.
	 */

	public Date getStartDate() {
		return start;
	}

	public void setStartDate(Date start) {
		this.start = start;
	}

	public Date getEndDate() {
		return end;
	}

	public void setEndDate(Date end) {
		this.end = end;
	}

	public String getProjects() {
		return projs;
	}

	/**
	 * Must be called before anything reads the permission tiers, because they are computed from
	 * projs only once.
	 */
	public void setProjects(String projs) {
		if (StringUtils.isWhitespace(projs)) {
			projs = null;
		}

		this.projs = projs;
	}

	public String getFacets() {
		return facets;
	}

	/**
	 * Stored as given; blankness is checked later in getRequestedFacetNames.
	 */
	public void setFacets(String facets) {
		this.facets = facets;
	}

	public boolean isInternal() {
		return mode == ActualMode.INTERNAL;
	}

	/**
	 * Writes every query setting onto the caller's url and returns its string form. showDuplicates
	 * is true only when that attribute is non-blank and loads as true, so an absent attribute
	 * never reaches attr2boolean. Subclass parameters are added last.
	 */
	public String getResultsURL(TractionUrl url, boolean useSpecificEngineViewType) {
		String queryParameter = query;
		if (queryParameter == null || queryParameter.equals(DEFAULT_ALL_RESULTS_QUERY)) {
			queryParameter = "";
		}

		url.setProj(getProjUrlParameter());
		if (useSpecificEngineViewType) {
			url.setType(getEngine().getViewType());
		} else {
			url.setType("extsearch");
		}
		url.setParameter("query", queryParameter);
		url.setParameter("filter", StringUtil.join(filters, ' '));
		url.setParameter("sortby", sortby);
		url.setParameter("types", types);
		url.setParameter("statuses", statuses);
		url.setParameter("searchtype", searchType);
		url.setParameter("similarTo", similarTo);
		url.setParameter("similarType", similarType);
		url.putBooleanProperty("templates", includeTemplates);
		url.putBooleanProperty("showDuplicates", hasNonEmptyAttributeValue("showDuplicates") && attr2boolean("showDuplicates"));

		addOtherUrlParameters(url);

		return url.toString();
	}

	public final String getProjUrlParameter() {
		// Resolves projs to projects and joins their names with commas; when the expansion is
		// null, Objects.toString turns it into "*".
		return Objects.toString(expandProjectsForQuery(context.getSdkFactory().createProjectsFromIdsOrNames(projs)), "*");
	}

	abstract public Q createQuery(CJournalRequest jrequest);

	abstract public QueryResult<Q, D> run(CJournalRequest jrequest);

	/**
	 * Receives the caller's raw value from setSortBy, which may be null.
	 */
	protected abstract String translateSortBy(String sortBy);

	protected abstract void addOtherUrlParameters(TractionUrl url);

	protected String getDateFieldName() {
		return "creationdate";
	}

	protected String getDisjunctionTermSeparator() {
		return " OR ";
	}

	protected String getConjunctionTermSeparator() {
		return " AND ";
	}

	protected String getProjectsReadField() {
		return "r";
	}

	protected String getProjectsAccessField() {
		return "p";
	}

	/**
	 * include true restricts results to targetStatus and false excludes it, matching the
	 * hidden-by-default entry {HIDDEN=false}.
	 */
	protected abstract void addStatusFilter(Q query, Status targetStatus, boolean include);

	/**
	 * One call per map entry in insertion order, so the lock filter, if any, is added before the
	 * publication filter.
	 */
	protected void addStatusFilters(Q query) {
		for (Map.Entry<Status, Boolean> status2filter : getStatusesForFiltering().entrySet()) {
			addStatusFilter(query, status2filter.getKey(), status2filter.getValue());
		}
	}

	/**
	 * With no statuses given, hidden items are excluded by default. Otherwise, selecting both
	 * members of a pair, or all three of published, draft and hidden, adds no filter for that
	 * group. For example, "p,h" yields {DRAFT=false}, and "d" alone yields {DRAFT=true}.
	 */
	protected final Map<Status, Boolean> getStatusesForFiltering() {
		if (statuses == null) {
			return ImmutableMap.of(Status.HIDDEN, false);
		}

		ImmutableMap.Builder<Status, Boolean> filters = ImmutableMap.builder();
		ArrayList<String> statuslist = new ArrayList<>();
		// Parses the comma list into single-status entries that statuslist2mask turns into a bit
		// mask.
		NativeTypeConversion.string2list(statuses, statuslist);
		int statusMask = statuslist2mask(statuslist);

		// locked/unlocked
		if (Status.LOCKED.isInStatus(statusMask)) {
			if (!Status.UNLOCKED.isInStatus(statusMask)) {
				filters.put(Status.LOCKED, true);
			} else {
				// no filter
			}
		} else if (Status.UNLOCKED.isInStatus(statusMask)) {
			filters.put(Status.UNLOCKED, true);
		} else {
			// no filter
		}

		// published/draft/hidden
		if (Status.PUBLISHED.isInStatus(statusMask)) {
			if (Status.DRAFT.isInStatus(statusMask)) {
				if (!Status.HIDDEN.isInStatus(statusMask)) {
					filters.put(Status.HIDDEN, false);
				} else {
					// no filter
				}
			} else if (Status.HIDDEN.isInStatus(statusMask)) {
				filters.put(Status.DRAFT, false);
			} else {
				filters.put(Status.PUBLISHED, true);
			}
		} else if (Status.DRAFT.isInStatus(statusMask)) {
			// Draft plus hidden without published is expressed as excluding published.
			if (Status.HIDDEN.isInStatus(statusMask)) {
				filters.put(Status.PUBLISHED, false);
			} else {
				// Draft without published or hidden is expressed as a DRAFT=true filter, in the
				// same way as published alone or hidden alone. addStatusFilter decides what that
				// pair means for a given engine.
				filters.put(Status.DRAFT, true);
			}
		} else if (Status.HIDDEN.isInStatus(statusMask)) {
			filters.put(Status.HIDDEN, true);
		} else {
			// no filter
		}

		// A non-null statuses with no recognized entries yields an empty map and so no status
		// filter at all, unlike null, which hides hidden items.
		return filters.build();
	}

	/**
	 * Folds in each of the five statuses whose character appears as a list entry; entries must
	 * equal that character exactly, and anything else is ignored.
	 */
	protected int statuslist2mask(ArrayList<String> statuslist) {
		int ret = 0;

		ret = addstatus2mask(ret, statuslist, Status.DRAFT);
		ret = addstatus2mask(ret, statuslist, Status.PUBLISHED);
		ret = addstatus2mask(ret, statuslist, Status.HIDDEN);
		ret = addstatus2mask(ret, statuslist, Status.LOCKED);
		ret = addstatus2mask(ret, statuslist, Status.UNLOCKED);

		return ret;
	}

	protected int addstatus2mask(int ret, ArrayList<String> statuslist, Status status) {
		if (statuslist.contains(String.valueOf(status.getChar()))) {
			return status.addToStatus(ret);
		}
		return ret;
	}

	/**
	 * An empty iterator gives null so callers can skip the filter. Otherwise the terms are joined
	 * with the engine's OR separator and wrapped in parentheses, e.g. terms a and b give "(a OR
	 * b)".
	 */
	protected final String getQueryDisjunction(Iterator<String> terms) {
		if (!terms.hasNext()) {
			return null;
		}

		StringBuilder query = new StringBuilder("(");
		StringUtil.getNullSkippingJoiner(getDisjunctionTermSeparator()).appendTo(query, terms);
		query.append(")");

		return query.toString();
	}

	/**
	 * Same as getQueryDisjunction but with the AND separator, e.g. "(a AND b)"; an empty iterator
	 * gives null.
	 */
	protected final String getQueryConjunction(Iterator<String> terms) {
		if (!terms.hasNext()) {
			return null;
		}

		StringBuilder query = new StringBuilder("(");
		StringUtil.getNullSkippingJoiner(getConjunctionTermSeparator()).appendTo(query, terms);
		query.append(")");

		return query.toString();
	}

	/**
	 * Returns a disjunction of the access filter terms for the projects this query covers, or null if there are none.
	 */
	protected String getAccessFilterQuery() {
		// Reading the access tier here triggers the lazy permission computation.
		return getQueryDisjunction(getFilterProjectsAccess().stream().map(getProjectAccessFilterFormat()).iterator());
	}

	/**
	 * Returns a disjunction of the read filter terms for the projects this query covers, or null if there are none.
	 */
	protected String getReadFilterQuery() {
		return getQueryDisjunction(getAllProjectReadFilters().iterator());
	}

	/**
	 * Emits draft, published and own read terms in that order on the read field. For project id 7
	 * and user 42 the values are "7d", "7" and "7a42", using the default suffixes.
	 */
	protected Stream<String> getAllProjectReadFilters() {
		return Stream.concat(
				// projects where drafts can be read
				getProjectReadFilterTerms(getFilterProjectsReadDrafts(), getReadDraftsFilterSuffix()),

				Stream.concat(
						// projects where published content can be read
						getProjectReadFilterTerms(getFilterProjectsReadPublished(), ""),

						// projects where only the user's own content can be read
						getProjectReadFilterTerms(getFilterProjectsReadOwn(), getReadOwnFilterSuffix())));
	}

	/**
	 * The field name is fetched once when the function is built, not once per project.
	 */
	protected final Function<Project, String> getProjectAccessFilterFormat() {
		String projectsAccessFieldName = getProjectsAccessField();
		return (p) -> {
			return SearchFilter.createEncoding(projectsAccessFieldName, String.valueOf(p.getId()));
		};
	}

	protected final Function<Project, String> getProjectReadFilterFormat(String suffix) {
		String projectsReadFieldName = getProjectsReadField();
		return (p) -> {
			return SearchFilter.createEncoding(projectsReadFieldName, p.getId() + suffix);
		};
	}

	protected final Stream<String> getProjectReadFilterTerms(Set<Project> projects, String suffix) {
		return projects.stream().map(getProjectReadFilterFormat(suffix));
	}

	/**
	 * Only the exact type "adv" counts; null or any other type means a simple query.
	 */
	protected boolean isAdvancedQuery() {
		if (SearchQuery.DEFAULT_ADVANCED_QUERY_TYPE.equals(searchType)) {
			return true;
		}

		return false;
	}

	/**
	 * Advanced queries pass through whole as one term. Simple queries are split by the engine's
	 * helper, and then any part ending in a colon not preceded by a backslash is wrapped in double
	 * quotes with its inner quotes escaped. For example, bob: becomes "bob:" in quotes, while a\:
	 * is left as is. The helper's list is modified with set, so it must support element
	 * replacement.
	 */
	public List<String> getQueryTerms() {
		String useQuery = query != null ? query : "";

		if (isAdvancedQuery()) {
			// advanced query -- pass query directly through
			return Collections.singletonList(useQuery);
		} else {
			List<String> parts = getEngine().getQueryHelper().splitSimpleTextQuery(useQuery);

			// anything that ends with a colon and is not quoted or already escaped (e.g. bob:) needs to be quoted with
			// double-quote

			int sz = parts.size();
			for (int i = 0; i < sz; i++) {
				String part = parts.get(i);
				if (StringUtil.isSingleOrDoubleQuoted(part) || StringUtils.isBlank(part)) {
					// easy -- ignore existing quoted terms and blanks
					continue;
				}

				int len = part.length();
				// len == 1 covers a lone ":", which also gets quoted; the check on the previous
				// character avoids reading before the start of the string.
				if (part.charAt(len - 1) == ':' && (len == 1 || part.charAt(len - 2) != '\\')) {
					// escape colon parts with double quotes (including the starting and ending quote)
					parts.set(i, "\"" + StringEscapeUtil.escapeChars(part, '"') + "\"");
				}
			}
			return parts;
		}
	}

	protected final Filter createFilter(String filterString) {
		return new Filter(getEngine(), filterString);
	}

	/**
	 * Null means every project; otherwise the numeric project ids are comma-joined, e.g. ids 3 and
	 * 9 give "3,9".
	 */
	public final static String getProjForRequest(CJournalRequest jrequest) {
		if (jrequest.includesAllProjects()) {
			return null;
		} else {
			return StringUtil.join(jrequest.getProjects().stream().mapToInt(Project::getId).mapToObj(NativeTypeConversion::intToString), ',');
		}
	}

	/**
	 * Published, locked and unlocked are always included; draft only in draft preview mode and
	 * hidden only when the request includes hidden articles.
	 */
	public final static Set<Status> getStatusesForRequest(CJournalRequest jrequest) {
		ImmutableSet.Builder<Status> ret = ImmutableSet.builder();
		ret.add(Status.PUBLISHED);
		ret.add(Status.LOCKED);
		ret.add(Status.UNLOCKED);

		if (jrequest.isDraftPreviewMode()) {
			ret.add(Status.DRAFT);
		}

		if (jrequest.includeHiddenArticles()) {
			ret.add(Status.HIDDEN);
		}

		return ret.build();
	}

	/**
	 * Joins the status characters with commas in insertion order. If this string is fed to
	 * setStatuses and parsed back into the same three statuses, getStatusesForFiltering gives just
	 * {PUBLISHED=true}.
	 */
	public final static String getStatusesStringForRequest(CJournalRequest jrequest) {
		return StringUtil.join(getStatusesForRequest(jrequest).stream().map(Status::getChar), ',');
	}

	/**
	 * Joins project names with commas; null or empty input gives null, which getProjUrlParameter
	 * turns into "*".
	 */
	public final static String expandProjectsForQuery(Set<? extends Project> projs) {
		if (CollectionsUtil.isNullOrEmpty(projs)) {
			return null;
		} else {
			return StringUtil.join(projs.stream().map(Project::getName), ',');
		}
	}

	public GetProperty asGetProperty() {
		return getSearchQueryGetProperty();
	}

	protected abstract SearchQueryGetProperty getSearchQueryGetProperty();

	/**
	 * Exposes the query's current field values as properties. It is an inner class, so each
	 * getProperty call reads the live fields of the enclosing query rather than a snapshot.
	 */
	protected abstract class SearchQueryGetProperty implements GetProperty {

		private static final String PROP_NAME_QUERY = "query";

		private static final String PROP_NAME_DATE_RANGE = "date_range";

		private static final String PROP_NAME_DATE_RANGE_BEGIN = "date_range_begin";

		private static final String PROP_NAME_DATE_RANGE_END = "date_range_end";

		@Override
		public final String getProperty(String propName) {
			if (propName == null) {
				return null;
			}

			// date_range reports whether either bound is set. The begin and end properties give
			// epoch milliseconds of the set bound; an unset bound falls back to the journal's
			// first or last entry date only when attributes is non-null, and otherwise gives null.
			switch (propName) {
				case PROP_NAME_QUERY:
					return query;

				case PROP_NAME_DATE_RANGE:
					if (start == null && end == null) {
						return NativeTypeConversion.booleanToString(false);
					} else {
						return NativeTypeConversion.booleanToString(true);
					}

				case PROP_NAME_DATE_RANGE_BEGIN:
					if (start == null) {
						if (attributes != null) {
							return NativeTypeConversion.longToString(context.getJournal().getFirstEntryDate().getTime());
						} else {
							return null;
						}
					} else {
						return NativeTypeConversion.longToString(start.getTime());
					}

				case PROP_NAME_DATE_RANGE_END:
					if (end == null) {
						if (attributes != null) {
							return NativeTypeConversion.longToString(context.getJournal().getLastEntryDate().getTime());
						} else {
							return null;
						}
					} else {
						return NativeTypeConversion.longToString(end.getTime());
					}
			}

			// Names outside the four built-in properties are delegated to the subclass.
			return getCustomProperty(propName);
		}

		@Override
		public final Set<String> getPropertyNames() {
			// Sets.union returns a live view in which a custom name equal to a built-in appears
			// once; getProperty still answers such a name with the built-in value.
			return Sets.union(ImmutableSet.of(PROP_NAME_QUERY, PROP_NAME_DATE_RANGE, PROP_NAME_DATE_RANGE_BEGIN, PROP_NAME_DATE_RANGE_END), getCustomPropertyNames());
		}

		protected abstract String getCustomProperty(String propName);

		protected abstract Set<String> getCustomPropertyNames();

	}

	/**
	 * Each of these four getters may trigger the one-time permission computation.
	 */
	public Set<Project> getFilterProjectsReadDrafts() {
		return projectsForFilters.getReadDrafts();
	}

	public Set<Project> getFilterProjectsReadPublished() {
		return projectsForFilters.getReadPublished();
	}

	public Set<Project> getFilterProjectsReadOwn() {
		return projectsForFilters.getReadOwn();
	}

	public Set<Project> getFilterProjectsAccess() {
		return projectsForFilters.getAccess();
	}

	/**
	 * An explicit facets string wins; otherwise the list comes from the user's preference named
	 * after the engine plus "_facets". Names the engine has no facet for are then removed, and the
	 * LinkedHashSet keeps the first-seen order while collapsing repeats.
	 */
	protected final Set<String> getRequestedFacetNames() {
		Set<String> reqFacets = new LinkedHashSet<>();

		SearchEngine engine = getEngine();
		if (StringUtils.isBlank(facets)) {
			SimpleProperties.loadList(context.getUser().getUserPreferences(context).getProperties(), engine.getName() + "_facets", reqFacets, 1);
		} else {
			NativeTypeConversion.string2list(facets, reqFacets);
		}

		reqFacets.removeIf((s) -> engine.getFacet(s) == null);

		return reqFacets;
	}

	/**
	 * Splits each incoming value on commas and passes the pieces to the wrapped callback.
	 */
	private static final class ForEachSplitValueCallback implements Consumer<String> {

		private final Consumer<String> callback;

		private ForEachSplitValueCallback(Consumer<String> callback) {
			this.callback = callback;
		}

		@Override
		public final void accept(String value) {
			NativeTypeConversion.string2list(value, callback, true, ",");
		}
	}

	/**
	 * Requires attributes to be set, since it is dereferenced directly. All split values of the
	 * attribute are gathered into one list, and the callback runs only when that list is
	 * non-empty.
	 */
	protected void attr2array(String name, Consumer<List<String>> callback) {
		ArrayList<String> list = new ArrayList<>();
		attributes.foreachSplitValue(name, new ForEachSplitValueCallback(list::add));

		if (!list.isEmpty()) {
			callback.accept(list);
		}
	}

	protected <E extends Enum<E>> E attr2enum(Class<E> enumType) {
		return attr2enum(enumType, null);
	}

	/**
	 * The attribute name is the enum's simple name with its first letter lowercased, e.g.
	 * WildcardMode reads "wildcardMode". Enum.valueOf is case-sensitive, throws
	 * IllegalArgumentException for an unmatched name and NullPointerException if the loaded value
	 * is null.
	 */
	protected <E extends Enum<E>> E attr2enum(Class<E> enumType, String defaultValue) {
		String name = enumType.getSimpleName();
		name = name.substring(0, 1).toLowerCase() + name.substring(1);
		return Enum.valueOf(enumType, SimpleProperties.loadString(attributes, name, defaultValue));
	}

	protected String attr2string(String name) {
		return SimpleProperties.loadString(attributes, name);
	}

	protected String attr2string(String name, String defaultValue) {
		return SimpleProperties.loadString(attributes, name, defaultValue);
	}

	protected int attr2int(String name) {
		return SimpleProperties.loadInt(attributes, name);
	}

	protected boolean attr2boolean(String name) {
		return SimpleProperties.loadBoolean(attributes, name);
	}

	protected long attr2long(String name) {
		return SimpleProperties.loadLong(attributes, name);
	}

	/**
	 * A blank value counts the same as a missing one.
	 */
	protected boolean hasNonEmptyAttributeValue(String name) {
		if (StringUtils.isBlank(SimpleProperties.loadString(attributes, name, null))) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Looks up the simple name as written, e.g. "WildcardMode", whereas attr2enum lowercases the
	 * first letter.
	 */
	protected <E extends Enum<E>> boolean hasNonEmptyAttributeValue(Class<E> enumType) {
		return hasNonEmptyAttributeValue(enumType.getSimpleName());
	}

	/**
	 * Null when the request has no unified search context; otherwise whatever current project that
	 * context's query reports, which may itself be null.
	 */
	protected static final Project getCurrentFindContextProject(CJournalRequest jrequest) {
		UnifiedSearchFindContext<?> findContext = jrequest.getUnifiedSearchContext();
		if (findContext == null) {
			return null;
		}

		return findContext.getQuery().getCurrentProject();
	}

	/**
	 * Immutable set of six suggestion weights. Value equality and hashing over all six let equal
	 * weight sets built for separate calls give the same cache key in
	 * DefaultSuggestionBooster.getInstance.
	 */
	protected static final class Boosts {

		private final double currentProject;

		private final double favoriteProject;

		private final double followedAuthor;

		private final double selfGoalOwner;

		private final double selfGoalMember;

		private final double selfTaskAssginee;

		public Boosts(double currentProject, double favoriteProject, double followedAuthor, double selfGoalOwner, double selfGoalMember, double selfTaskAssginee) {
			this.currentProject = currentProject;
			this.favoriteProject = favoriteProject;
			this.followedAuthor = followedAuthor;
			this.selfGoalOwner = selfGoalOwner;
			this.selfGoalMember = selfGoalMember;
			this.selfTaskAssginee = selfTaskAssginee;
		}

		@Override
		public final boolean equals(Object other) {
			if (other instanceof Boosts) {
				Boosts otherBoosts = (Boosts) other;

				return currentProject == otherBoosts.currentProject && favoriteProject == otherBoosts.favoriteProject && followedAuthor == otherBoosts.followedAuthor
						&& selfGoalOwner == otherBoosts.selfGoalOwner && selfGoalMember == otherBoosts.selfGoalMember && selfTaskAssginee == otherBoosts.selfTaskAssginee;
			} else {
				return false;
			}
		}

		@Override
		public final int hashCode() {
			return Objects.hash(currentProject, favoriteProject, followedAuthor, selfGoalOwner, selfGoalMember, selfTaskAssginee);
		}

		public final double currentProject() {
			return currentProject;
		}

		public final double favoriteProject() {
			return favoriteProject;
		}

		public final double followedAuthor() {
			return followedAuthor;
		}

		public final double selfGoalOwner() {
			return selfGoalOwner;
		}

		public final double selfGoalMember() {
			return selfGoalMember;
		}

		public final double selfTaskAssginee() {
			return selfTaskAssginee;
		}

	}

	/**
	 * Null boost fields fall back to "p" and "authorid". The fields only feed the cache key in
	 * getInstance; createInstance never receives them.
	 */
	protected DefaultSuggestionBooster getSuggestionBooster(CJournalRequest jrequest, Boosts boosts) {
		Set<String> useBoostFields;
		if (boostFields == null) {
			useBoostFields = ImmutableSet.of("p", "authorid");
		} else {
			useBoostFields = ImmutableSet.copyOf(boostFields);
		}

		return DefaultSuggestionBooster.getInstance(this, jrequest, useBoostFields, boosts);
	}

	/**
	 * Appended to a project id for the draft-read tier, e.g. project 7 gives read value "7d".
	 */
	protected String getReadDraftsFilterSuffix() {
		return "d";
	}

	/**
	 * Ties own-content read terms to the current user, e.g. user 42 gives suffix "a42".
	 */
	protected String getReadOwnFilterSuffix() {
		return "a" + context.getUser().getId();
	}

	/**
	 * Returns null when neither bound is set; an open bound becomes "*", so only a start gives
	 * creationdate:[<escaped instant> TO *].
	 */
	protected static final String createDateRangeFilterEncoding(Date start, Date end) {
		if (start == null && end == null) {
			return null;
		}

		return "creationdate:" + "[%s TO %s]".formatted(getEscapedDateFilterValue(start), getEscapedDateFilterValue(end));
	}

	/**
	 * ISO_INSTANT always renders in UTC. Its colons go through escapeChars so they are not read as
	 * the field:value separator.
	 */
	protected static final String getEscapedDateFilterValue(Date date) {
		if (date == null) {
			// just use wildcard query
			return "*";
		} else {
			return StringEscapeUtil.escapeChars(DateTimeFormatter.ISO_INSTANT.format(date.toInstant()), ':');
		}
	}

	/**
	 * Builds a mapper from values to field:value encodings; this overload uses the value itself,
	 * rendered through Objects.toString.
	 */
	protected static final <T> Function<T, String> getFilterProvider(String fieldName) {
		return getFilterProvider(fieldName, Function.identity());
	}

	protected static final <T> Function<T, String> getFilterProvider(String fieldName, Function<? super T, Object> toStringValue) {
		return (v) -> getFilter(fieldName, toStringValue.apply(v));
	}

	/**
	 * A null value becomes an empty string rather than the text "null".
	 */
	protected static final String getFilter(String fieldName, Object value) {
		// if null, use an empty value
		return SearchFilter.createEncoding(fieldName, Objects.toString(value, ""));
	}

	/**
	 * Internal queries skip the checks. Otherwise access is tested before read, so a user with no
	 * access at all gets the access message. Both tests force the permission tiers to be computed
	 * from the current projs.
	 */
	protected final void checkCreateQueryX() {
		if (isInternal()) {
			return;
		}

		if (!projectsForFilters.hasAnyAccess()) {
			throw new MessageException(i18n.core("extsearch_requires_access_permission_exception_message"));
		}

		if (!projectsForFilters.hasAnyRead()) {
			throw new MessageException(i18n.core("extsearch_requires_read_permission_exception_message"));
		}
	}

	/**
	 * Per-request snapshot of the current find-context project, the user's favorite projects and
	 * the users they follow, turning Boosts weights into per-project and per-user weights.
	 */
	protected static final class DefaultSuggestionBooster {

		private final int key;

		private final Project currentProject;

		private final Set<Project> favorites;

		private final Set<User> followed;

		private final Boosts boosts;

		/**
		 * Reuses the instance cached on the query while the hash of request, boost fields and
		 * boosts is unchanged; only the int hash is compared, not the inputs themselves.
		 */
		static final DefaultSuggestionBooster getInstance(SearchQuery<?, ?> query, CJournalRequest jrequest, Set<String> boostFields, Boosts boosts) {
			int key = Objects.hash(jrequest, boostFields, boosts);
			if (query.booster == null || query.booster.key != key) {
				query.booster = createInstance(key, jrequest, boosts);
			}

			return query.booster;
		}

		/**
		 * Favorites and followed users are copied into immutable sets at creation, so later
		 * changes in the context do not reach an existing instance.
		 */
		private static final DefaultSuggestionBooster createInstance(int key, CJournalRequest jrequest, Boosts boosts) {
			return new DefaultSuggestionBooster(key, SearchQuery.getCurrentFindContextProject(jrequest), ImmutableSet.copyOf(jrequest.getContext().getProjects().getFavorites()),
					ImmutableSet.copyOf(jrequest.getContext().getPersonal().getFollowing(User.FollowRelationship.SortOrder.NONE).stream()
							.map(User.Following::getFollowingUser).iterator()),
					boosts);
		}

		private DefaultSuggestionBooster(int key, Project currentProject, Set<Project> favorites, Set<User> followed, Boosts boosts) {
			this.key = key;
			this.currentProject = currentProject;
			this.favorites = favorites;
			this.followed = followed;
			this.boosts = boosts;
		}

		/**
		 * Weights add up when a project is both current and a favorite, e.g. current 2.0 and
		 * favorite 1.5 give 3.5, current only 2.0, favorite only 1.5, and any other project 0. A
		 * null currentProject never equals a project, but the project argument must be non-null.
		 */
		public final ToDoubleFunction<Project> projectBoostFunction() {
			return (project) -> {
				if (project.equals(currentProject)) {
					if (favorites.contains(project)) {
						return boosts.currentProject() + boosts.favoriteProject();
					} else {
						return boosts.currentProject();
					}
				} else if (favorites.contains(project)) {
					return boosts.favoriteProject();
				} else {
					return 0;
				}
			};
		}

		/**
		 * Considers only the current project and favorites; followed users do not make the booster
		 * non-empty.
		 */
		public final boolean isEmpty() {
			if (currentProject == null && favorites.isEmpty()) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Builds a new map on every call, giving each followed user the same followedAuthor weight
		 * in the snapshot's order.
		 */
		public final Map<User, Double> followedAuthorBoosts() {
			Map<User, Double> user2boost = new LinkedHashMap<>();
			for (User user : followed) {
				user2boost.put(user, boosts.followedAuthor());
			}

			return user2boost;
		}

		/**
		 * Puts the current project first with the same summed weight as projectBoostFunction, then
		 * every favorite not already present, e.g. current 2.0 plus favorite 1.5 gives 3.5 for a
		 * current favorite.
		 */
		public final Map<Project, Double> projectBoosts() {
			Map<Project, Double> project2boost = new LinkedHashMap<>();
			if (currentProject != null) {
				if (favorites.contains(currentProject)) {
					project2boost.put(currentProject, boosts.currentProject() + boosts.favoriteProject());
				} else {
					project2boost.put(currentProject, boosts.currentProject());
				}
			}

			for (Project favorite : favorites) {
				if (!project2boost.containsKey(favorite)) {
					project2boost.put(favorite, boosts.favoriteProject());
				}
			}

			return project2boost;
		}
	}

}
