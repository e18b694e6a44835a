/*
 * Holds the engine-independent state of a search query and turns it into pieces that concrete
 * engines assemble into their own query type. Callers fill the query through setters for text,
 * filters, sort, types, statuses, dates, projects, facets and attributes. Subclasses build the
 * engine query in createQuery and execute it in run, taking status filters, project permission
 * filters and query terms from the helpers here. Project permission sets are computed lazily on
 * first use from the projects string and the context's security manager, so projects should be set
 * before any permission getter or checkCreateQueryX is called. Suggestion boosts are cached per
 * query and rebuilt when the request, boost fields or boost values change.
 */
package com.bralatix.sdk.search;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSet;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.StringEscapeUtil;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.search.shared.tag.QueryDateRangeUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.sdk.search.AbstractSearchFilterTerm;

import java.util.ArrayList;
import java.util.Arrays;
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
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Abstracts the common aspects of queries across the different Search engines (see {@link SearchEngine}), separating the generic query
 * handling from the details of a particular engine's query syntax.<p>
 *
 * Running a query through {@link #run(CJournalRequest)} returns a {@link QueryResult}.<p>
 */
public abstract class SearchQuery<Q, D> {
	public static final String SORT_BY_CREATION_DATE_DESCENDING = "newest";
	public static final String SORT_BY_CREATION_DATE_ASCENDING = "oldest";
	public static final String SORT_BY_RELEVANCE_RANK_DESCENDING = "rank";
	public static final String DEFAULT_SIMPLE_QUERY_TYPE = "s";
	public static final String DEFAULT_ADVANCED_QUERY_TYPE = "adv";

	/**
	 * Lazily captures each run of characters up to the next whitespace character or the end of
	 * input, so group 1 of each match is one term.
	 */
	public static final Pattern TERMS = Pattern.compile("(.+?)(\\s|\\z)");

	protected static final int HARD_CODED_MAX_QUERY_TIME_MS = 100000;
	protected static final int HARD_CODED_MAX_RESULTS = 1000;
	public static final char SORT_PREFIX_DESC = '-';
	public static final char SORT_PREFIX_ASC = '+';

	/**
	 * Match-all query; getResultsURL writes it, like a null query, as an empty query parameter.
	 */
	public static final String DEFAULT_ALL_RESULTS_QUERY = "*:*";

	/**
	 * Raw query text as set by the caller; getQueryTerms, toString, the property view and
	 * getResultsURL read it back.
	 */
	protected String query;

	/**
	 * Mode the caller asks for; Parameters.getBoostFields adds fields only for SUGGESTIONS.
	 */
	public static enum RequestedMode {
		NORMAL,
		SUGGESTIONS
	}

	/** Defines how to automatically handle wildcards in queries. */
	public static enum WildcardMode {

		/** Only add a trailing wildcard, e.g. <code>term*</code>. */
		PREFIX(false, true),

		/** Only add a leading wildcard, e.g. <code>*term</code>. */
		SUFFIX(true, false),

		/** Add both leading and trailing wildcards, e.g. <code>*term*</code>. */
		PREFIX_AND_SUFFIX(true, true),

		/** Do not add any wildcards. */
		NONE(false, false);

		/**
		 * The mnemonic "both", in any case, maps to PREFIX_AND_SUFFIX; other strings are resolved
		 * by enum name through ObjectsUtil, with defaultValue as the fallback.
		 */
		public static final WildcardMode get(String nameOrMnemonic, WildcardMode defaultValue) {
			if ("both".equalsIgnoreCase(nameOrMnemonic)) {
				return PREFIX_AND_SUFFIX;
			}
			return ObjectsUtil.enumFromString(WildcardMode.class, nameOrMnemonic, defaultValue);
		}

		/**
		 * Detects which wildcards a part already carries. Parts of zero or one character after
		 * trimming report NONE, so a lone "*" counts as having none. Example: "*ab*" gives
		 * PREFIX_AND_SUFFIX, "*ab" gives SUFFIX and "ab*" gives PREFIX.
		 */
		public static final WildcardMode getForQueryPart(String part) {
			part = StringUtils.trimToEmpty(part);
			int sz = part.length();
			if (sz <= 1) {
				return NONE;
			}
			if (part.charAt(0) == '*') {
				if (part.charAt(sz - 1) == '*') {
					return PREFIX_AND_SUFFIX;
				}
				return SUFFIX;
			}
			if (part.charAt(sz - 1) == '*') {
				return PREFIX;
			}
			return NONE;
		}

		private final boolean addStarBefore;
		private final boolean addStarAfter;

		WildcardMode(boolean addStarBefore, boolean addStarAfter) {
			this.addStarBefore = addStarBefore;
			this.addStarAfter = addStarAfter;
		}

		/**
		 * Treats the part as both first and last, so either side may get a star.
		 */
		public final String apply(String part) {
			return apply(part, true, true);
		}

		/**
		 * Adds stars only on the outer edges of a multi-part query: a leading star only to the
		 * first part, a trailing star only to the last, and middle parts pass through unchanged.
		 * Existing stars are not doubled. Example: PREFIX_AND_SUFFIX on "*ab" sees SUFFIX already
		 * present, skips the leading star and returns "*ab*"; SUFFIX on "ab" returns "*ab".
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
		 * Strips one character from each side this mode adds stars to, without checking that the
		 * character is a star. Example: PREFIX_AND_SUFFIX turns "*ab*" into "ab"; for a
		 * one-character input it strips only the first character and returns "". Null stays null.
		 */
		public final String unapply(String part) {
			if (part == null) {
				return null;
			}
			int length = part.length();
			if (addStarBefore && length > 0) {
				if (addStarAfter && length > 1) {
					return part.substring(1, length - 1);
				}
				return part.substring(1);
			}
			if (addStarAfter && length > 0) {
				return part.substring(0, length - 1);
			}
			return part;
		}
	}

	/**
	 * Request attributes, readable as single properties and also as repeated, multi-valued
	 * entries.
	 */
	public interface Attributes extends GetProperty {

		/** Calls callback with each complete value for key, uninterpreted. */
		void foreachCompleteValue(String key, Consumer<String> callback);

		/** Splits all values for key into lists, using ',' as the splitting character(s). */
		default void foreachSplitValue(String key, Consumer<String> callback) {
			// Each complete value is passed through ForEachSplitValueCallback, which splits it on
			// ',' and forwards each piece to callback.
			foreachCompleteValue(key, new ForEachSplitValueCallback(callback));
		}

	}

	public interface Parameters {

		default RequestedMode getRequestedMode() {
			return RequestedMode.NORMAL;
		}

		public String getQuery();

		public String getQueryType();

		public List<? extends SearchFilter> getFilters();

		public String getSortBy();

		public String getTypes();

		public String getStatuses();

		public String getFacets();

		public String getProj();

		public String getSimilarTo();

		public String getSimilarType();

		public QueryDateRangeUtil.QueryDateRange getDateRange();

		public boolean includeTemplates();

		public Attributes getAttributes();

		public GetProperty getOtherProperties();

		/**
		 * Whether the query should be matched case-sensitively.
		 */
		default boolean useCaseSensitiveQuery() {
			return false;
		}

		/**
		 * Returns the fields to boost on. Only suggestion requests boost any fields; task and goal types add their user fields.
		 */
		default Set<String> getBoostFields() {
			// Example: a SUGGESTIONS request whose types include goal and task yields p, authorid,
			// ownerid, memberid and assigneeid. NORMAL mode always yields an empty set, whatever
			// the types.
			if (getRequestedMode() == RequestedMode.SUGGESTIONS) {
				ImmutableSet.Builder<String> fields = ImmutableSet.builder();

				fields.add("p");
				fields.add("authorid");

				String typesStr = getTypes();
				if (StringUtils.isNotBlank(typesStr)) {
					// The set drops repeated type names, so each type adds its fields once.
					Set<String> types = new LinkedHashSet<>();
					NativeTypeConversion.stringToList(typesStr, types);
					for (String type : types) {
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
			}
			return ImmutableSet.of();
		}
	}

	/**
	 * Answers null, or false for includeTemplates, for every parameter, so subclasses override
	 * only what they supply; getRequestedMode, useCaseSensitiveQuery and getBoostFields keep the
	 * interface defaults.
	 */
	public static abstract class AbstractParameters implements Parameters {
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
	 * A search filter bound to a search engine, whose terms are resolved through the engine's facets.<p>
	 *
	 * Terms without a name apply to the 'keyword' field.<p>
	 */
	public static final class Filter extends AbstractSearchFilter {

		/**
		 * Reuses an existing Filter and rebinds it only when the engine differs; any other
		 * SearchFilter is rebuilt from its encoding alone.
		 */
		public static final Filter asQueryFilter(SearchEngine<?, ?> engine, SearchFilter filter) {
			if (filter instanceof Filter) {
				Filter f = (Filter) filter;
				return f.withEngine(engine);
			}
			return new Filter(engine, filter.getEncoding());
		}

		/**
		 * View of one raw term that resolves field names and display values through the enclosing
		 * filter's engine; each access creates a new instance.
		 */
		private final class SearchTerm extends AbstractSearchFilterTerm {
			public SearchTerm(String term) {
				super(term);
			}

			@Override
			public String getFieldName() {
				// Blank names map to the "keyword" field. Other names create the facet on demand
				// if the engine lacks it, using the name as both key and display name.
				String name = getName();
				if (StringUtils.isBlank(name)) {
					return "keyword";
				}
				return engine.getOrCreateFacet(name, name).getFieldName();
			}

			@Override
			public String getFieldDisplayName() {
				String name = getName();
				// Only a null name gets the localized Keyword label here; any other name goes
				// through the engine facet.
				if (name == null) {
					return i18n.core("Keyword", "Keyword");
				}
				return engine.getOrCreateFacet(name, name).getDisplayName();
			}

			@Override
			public String getFormattedValue(Context context) {
				// Splits at the first colon only, so the value may itself contain colons. Example:
				// "tag:^red$" looks up bucket "red" of field "tag", because the leading ^ and
				// trailing $ are removed before the lookup. Terms without a colon are shown as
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
				} else {
					return term;
				}
			}

			@Override
			protected final SearchFilter getFilter() {
				return Filter.this;
			}
		}

		/**
		 * Engine used to resolve facets for every term; it is part of equality.
		 */
		private final SearchEngine<?, ?> engine;

		public Filter(SearchEngine<?, ?> engine, String encoding) {
			super(encoding);
			this.engine = engine;
		}

		@Override
		public final boolean equals(Object other) {
			if (other instanceof Filter) {
				Filter otherFilter = (Filter) other;
				if (Objects.equals(engine, otherFilter.engine)) {
					if (Arrays.equals(terms, otherFilter.terms)) {
						if (type == otherFilter.type) {
							return true;
						}
					}
				}
			}
			return false;
		}

		@Override
		public final int hashCode() {
			return Objects.hash(engine, Arrays.hashCode(terms), type);
		}

		@Override
		public final SearchFilterTerm[] getFilterTerms() {
			// Wraps each raw term in a new SearchTerm bound to this filter's engine.
			return Arrays.stream(terms).map(term -> new SearchTerm(term)).toArray(SearchFilterTerm[]::new);
		}

		public final String[] getRawTerms() {
			return terms;
		}

		/**
		 * i indexes the inherited terms array; an index outside it throws
		 * ArrayIndexOutOfBoundsException.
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
			return new SearchTerm(terms[i]);
		}

		/**
		 * Compares engines by identity, so an equal but distinct engine instance still produces a
		 * new Filter built from the encoding.
		 */
		private final Filter withEngine(SearchEngine<?, ?> withEngine) {
			if (this.engine == withEngine) {
				return this;
			}
			return new Filter(withEngine, encoding);
		}
	}

	/**
	 * The kind of search that is actually happening, as opposed to the {@link RequestedMode} the user asked for.<p>
	 *
	 * {@link #INTERNAL} marks queries generated internally, which skip the user's project permission checks.
	 */
	protected static enum ActualMode {
		NORMAL,
		SUGGESTIONS,
		INTERNAL
	}

	/**
	 * Immutable boost weights for suggestion ranking; equals compares each weight with != and
	 * hashCode hashes all six.
	 */
	protected static final class Boosts {
		private final double currentProject;
		private final double favoriteProject;
		private final double followedAuthor;
		private final double selfGoalOwner;
		private final double selfGoalMember;
		private final double selfTaskAssginee;

		public Boosts(
				double currentProject,
				double favoriteProject,
				double followedAuthor,
				double selfGoalOwner,
				double selfGoalMember,
				double selfTaskAssginee) {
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
				if (currentProject != otherBoosts.currentProject) {
					return false;
				}
				if (favoriteProject != otherBoosts.favoriteProject) {
					return false;
				}
				if (followedAuthor != otherBoosts.followedAuthor) {
					return false;
				}
				if (selfGoalOwner != otherBoosts.selfGoalOwner) {
					return false;
				}
				if (selfGoalMember != otherBoosts.selfGoalMember) {
					return false;
				}
				if (selfTaskAssginee != otherBoosts.selfTaskAssginee) {
					return false;
				}
				return true;
			}
			return false;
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
	 * This defines the default suggestion boosts for the current project, favorite projects and followed authors.<p>
	 */
	protected static final class DefaultSuggestionBooster {

		/**
		 * Hash of the request, boost fields and boosts computed in getInstance; a different key
		 * makes getInstance build a new booster.
		 */
		private final int key;
		private final Project currentProject;
		private final Set<Project> favorites;
		private final Set<User> followed;
		private final Boosts boosts;

		/**
		 * Lazy create or re-create as necessary.
		 */
		static final DefaultSuggestionBooster getInstance(
				SearchQuery<?, ?> query,
				CJournalRequest jrequest,
				Set<String> boostFields,
				Boosts boosts) {
			// Caches the booster on the query object, so repeated calls reuse the projects and
			// followed users already looked up. Example: calling again with different boosts
			// changes the key and replaces query.booster.
			int key = Objects.hash(jrequest, boostFields, boosts);
			if (query.booster == null || query.booster.key != key) {
				query.booster = createInstance(key, jrequest, boosts);
			}
			return query.booster;
		}

		private static final DefaultSuggestionBooster createInstance(int key, CJournalRequest jrequest, Boosts boosts) {
			// The current project comes from the unified search find context and may be null.
			// Favorites and followed users are copied into immutable sets, the followed users from
			// the personal follow list without sorting.
			return new DefaultSuggestionBooster(
					key,
					getCurrentFindContextProject(jrequest),
					ImmutableSet.copyOf(jrequest.getContext().getProjects().getFavorites()),
					ImmutableSet.copyOf(jrequest.getContext().getPersonal().getFollowing(User.FollowRelationship.SortOrder.NONE).stream().map(
							User.Following::getFollowingUser).iterator()),
					boosts);
		}

		private DefaultSuggestionBooster(int key, Project currentProject, Set<Project> favorites, Set<User> followed, Boosts boosts) {
			this.key = key;
			this.currentProject = currentProject;
			this.favorites = favorites;
			this.followed = followed;
			this.boosts = boosts;
		}

		public final ToDoubleFunction<Project> projectBoostFunction() {
			// Current and favorite boosts add up. Example: with currentProject 2.0 and
			// favoriteProject 1.5, a current project that is also a favorite scores 3.5, another
			// favorite scores 1.5 and any other project scores 0.
			return (project) -> {
				if (project.equals(currentProject)) {
					if (favorites.contains(project)) {
						return boosts.currentProject() + boosts.favoriteProject();
					} else {
						return boosts.currentProject();
					}
				} else if (favorites.contains(project)) {
					return boosts.favoriteProject();
				}
				return 0;
			};
		}

		/**
		 * Followed users are not considered: the booster counts as empty only when there is no
		 * current project and there are no favorites.
		 */
		public final boolean isEmpty() {
			if (currentProject != null) {
				return false;
			}
			if (favorites.isEmpty()) {
				return true;
			}
			return false;
		}

		public final Map<User, Double> followedAuthorBoosts() {
			// Every followed user gets the same followedAuthor weight, in the iteration order of
			// the followed set.
			Map<User, Double> user2boost = new LinkedHashMap<>();
			for (User user : followed) {
				user2boost.put(user, boosts.followedAuthor());
			}
			return user2boost;
		}

		public final Map<Project, Double> projectBoosts() {
			// Uses the same weights as projectBoostFunction and puts the current project first.
			// The containsKey check keeps a current project that is also a favorite at its
			// combined value instead of overwriting it with the favorite-only weight.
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

	/**
	 * Splits each complete value on ',' before handing the pieces to the wrapped consumer.
	 */
	private static final class ForEachSplitValueCallback implements Consumer<String> {

		private final Consumer<String> callback;

		private ForEachSplitValueCallback(Consumer<String> callback) {
			super();
			this.callback = callback;
		}

		@Override
		public final void accept(String value) {
			NativeTypeConversion.string2list(value, callback, true, ",");
		}
	}

	/**
	 * Null when the request covers all projects; otherwise the project ids joined with commas, so
	 * projects 3 and 7 give "3,7".
	 */
	public static final String getProjForRequest(CJournalRequest jrequest) {
		if (jrequest.includesAllProjects()) {
			return null;
		}
		return StringUtil.join(Arrays.stream(jrequest.getProjects()).map(p -> NativeTypeConversion.intToString(p.getId())).iterator(), ',');
	}

	/**
	 * Published, locked and unlocked are always included; draft only in draft preview mode, and
	 * hidden only when the request includes hidden articles.
	 */
	public static final Set<Status> getStatusesForRequest(CJournalRequest jrequest) {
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

	public static final String getStatusesStringForRequest(CJournalRequest jrequest) {
		// Joins the single-character status codes with commas, in the order they were added.
		return StringUtil.join(getStatusesForRequest(jrequest).stream().map(Status::getChar).iterator(), ',');
	}

	/**
	 * Null when the request has no unified search context.
	 */
	protected static final Project getCurrentFindContextProject(CJournalRequest jrequest) {
		UnifiedSearchFindContext<?> findContext = jrequest.getUnifiedSearchContext();
		if (findContext == null) {
			return null;
		}
		return findContext.getQuery().getCurrentProject();
	}

	/**
	 * This parses a user query input and returns the query parts as a list, splitting on spaces and tabs and keeping quoted groups
	 * together.
	 *
	 * @param useQuery the query string
	 *
	 * @return the extracted query parts as a list
	 */
	public static final List<String> getSimpleQueryParts(String useQuery) {
		List<String> queryParts = new ArrayList<>();
		StringSplitUtil.parseQuotedGroupedList(useQuery, queryParts, " \t");
		return queryParts;
	}

	/**
	 * Builds a function that turns a value into a field filter for fieldName, using the value
	 * itself as its string form.
	 */
	protected static final <T> Function<T, String> getFilterProvider(String fieldName) {
		return getFilterProvider(fieldName, Function.identity());
	}

	protected static final <T> Function<T, String> getFilterProvider(String fieldName, Function<? super T, Object> toStringValue) {
		return v -> getFilter(fieldName, toStringValue.apply(v));
	}

	/**
	 * A null value is written as the empty string.
	 */
	protected static final String getFilter(String fieldName, Object value) {
		return EntryField.createSearchFilter(fieldName, Objects.toString(value, ""));
	}

	/**
	 * Only timestamps on an exact minute boundary are moved. 86399000 + 999 is 86,399,999 ms, one
	 * millisecond short of a full day, so in UTC terms a value at 00:00:00.000 becomes
	 * 23:59:59.999 of the same day.
	 */
	protected static final Date getDateForLastMsOfDay(Date date) {
		long time = date.getTime();
		// check for full minutes
		if (time % 60000L == 0L) {
			// move to the last millisecond of the day (23:59:59.999 later)
			return new Date(time + 86399000L + 999L);
		} // else keep the date as it is
		return date;
	}

	/**
	 * Null for a null or empty array; otherwise project names, not ids, joined with commas.
	 */
	public static final String expandProjectsForQuery(Project[] projs) {
		if (ArrayUtils.isEmpty(projs)) {
			return null;
		}
		return StringUtil.join(Arrays.stream(projs).map(Project::getName).iterator(), ',');
	}

	/**
	 * Property view of this query's state. It is an inner class, so it reads the current field
	 * values at each call.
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

			switch (propName) {
			case PROP_NAME_QUERY:
				return query;
			case PROP_NAME_DATE_RANGE:
				// "date_range" is true when either end of the range is set.
				if (start != null || end != null) {
					return NativeTypeConversion.booleanToString(true);
				}
				return NativeTypeConversion.booleanToString(false);
			case PROP_NAME_DATE_RANGE_BEGIN:
				// Without a start date the begin falls back to the journal's first entry date, but
				// only when attributes are set; with neither, the break leads to the null return
				// below. The end works the same way with the last entry date.
				if (start == null) {
					if (attributes != null) {
						return NativeTypeConversion.longToString(context.getJournal().getFirstEntryDate().getTime());
					}
				} else {
					return NativeTypeConversion.longToString(start.getTime());
				}
				break;
			case PROP_NAME_DATE_RANGE_END:
				if (end == null) {
					if (attributes != null) {
						return NativeTypeConversion.longToString(context.getJournal().getLastEntryDate().getTime());
					}
				} else {
					return NativeTypeConversion.longToString(end.getTime());
				}
				break;
			default:
				// Names not handled above are delegated to the subclass.
				return getCustomProperty(propName);
			}
			return null;
		}

		protected abstract String getCustomProperty(String propName);

		@Override
		public final String[] getPropertyNames() {
			// The set keeps the four built-in names first and drops any custom name that repeats
			// one of them.
			Set<String> props = new LinkedHashSet<>();
			props.addAll(Arrays.asList(PROP_NAME_QUERY, PROP_NAME_DATE_RANGE, PROP_NAME_DATE_RANGE_BEGIN, PROP_NAME_DATE_RANGE_END));
			props.addAll(getCustomPropertyNames());
			String[] ret = new String[props.size()];
			props.toArray(ret);
			return ret;
		}

		protected abstract Set<String> getCustomPropertyNames();
	}

	/**
	 * setFilters and setFilter replace the contents of this final list in place; getFilters
	 * exposes it read-only.
	 */
	protected final List<Filter> filters = new ArrayList<>();
	protected String searchType;
	protected String sortby;
	protected String similarType;
	protected boolean includeTemplates;
	protected String similarTo;
	/**
	 * Optional bounds of the date range; either may be null.
	 */
	protected Date start;
	protected Date end;
	protected String types;
	protected String statuses;
	/**
	 * Projects string as given by the caller; getSearchProjects parses it once, when the
	 * permission sets are first needed.
	 */
	protected String projs;
	protected String facets = null;
	/**
	 * Request attributes; the attr2* helpers pass this field to SimpleProperties.
	 */
	protected Attributes attributes = null;

	protected final Context context;
	/**
	 * Permission sets computed on the first getter call and not recomputed afterwards, so later
	 * setProjects calls do not change them.
	 */
	private final ProjectsForPermissionFilters projectsForFilters;
	protected final ActualMode mode;
	/**
	 * Null means getSuggestionBooster uses p and authorid.
	 */
	private Set<String> boostFields;
	/**
	 * Cache owned by DefaultSuggestionBooster.getInstance.
	 */
	private DefaultSuggestionBooster booster;

	/**
	 * Sorts the searchable projects by the permissions the user has in each: read drafts, read
	 * published, read own and plain access.
	 */
	private final class ProjectsForPermissionFilters {
		private ImmutableSet<Project> readDrafts;
		private ImmutableSet<Project> readPublished;
		private ImmutableSet<Project> readOwn;
		private ImmutableSet<Project> access;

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

		private final void ensureComputed() {
			// readPublished doubles as the computed flag, because both compute paths assign it a
			// non-null set.
			if (readPublished == null) {
				compute();
			}
		}

		private final void compute() {
			Project[] searchProjects = getSearchProjects();
			// A null or empty project array, including a projects string that resolves to no
			// projects, falls back to the journal's default project set.
			if (ArrayUtils.isEmpty(searchProjects)) {
				computeDefault();
			} else {
				compute(searchProjects);
			}
		}

		/**
		 * Each read set excludes projects already in a stronger one, so readDrafts, readPublished
		 * and readOwn are disjoint here and each project yields one read filter term. The
		 * assignment order matters, because the readOwn stream reads readPublished, which must
		 * already be assigned.
		 */
		private final void computeDefault() {
			ProjectSet projects = context.getJournal().getProjects(context);
			readDrafts = ImmutableSet.copyOf(projects.getReadDrafts());
			readPublished = ImmutableSet.copyOf(Arrays.stream(projects.getRead()).filter((p) -> !readDrafts.contains(p)).iterator());
			readOwn = ImmutableSet.copyOf(
					Arrays.stream(projects.getReadOwn()).filter((p) -> !readDrafts.contains(p) && !readPublished.contains(p)).iterator());
			access = ImmutableSet.copyOf(projects.getAccess());
		}

		/**
		 * Unlike computeDefault, these sets are nested: a project with draft access is also in
		 * readPublished, readOwn and access, so it yields several read filter terms. Invalid
		 * projects are dropped, and a project without any read permission still lands in access.
		 */
		private final void compute(Project[] searchProjects) {
			ImmutableSet.Builder<Project> readDrafts = ImmutableSet.builder();
			ImmutableSet.Builder<Project> readPublished = ImmutableSet.builder();
			ImmutableSet.Builder<Project> readOwn = ImmutableSet.builder();
			ImmutableSet.Builder<Project> access = ImmutableSet.builder();
			TractionSecurityManager sec = context.getSecurityManager();
			if (searchProjects != null) {
				for (Project p : searchProjects) {
					if (p.isValid()) {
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
			}
			this.readDrafts = readDrafts.build();
			this.readPublished = readPublished.build();
			this.readOwn = readOwn.build();
			this.access = access.build();
		}

		/**
		 * Find project context for query
		 *
		 * @return project list that can be used to query, null for the default projects or specific project list
		 */
		private final Project[] getSearchProjects() {
			if (StringUtils.isBlank(projs)) {
				return null;
			}

			Project[] fromProjs;
			// Special project expressions are tried first; otherwise the string is parsed as a
			// project list with every "::" removed.
			fromProjs = QueryBuilder.getProjectsSpecial(context, projs);
			if (fromProjs != null) {
				return fromProjs;
			}
			return context.getSdkFactory().createProjects(context, projs.replaceAll("::", ""), false);
		}

		/**
		 * Access alone passes here; hasAnyRead requires the project to be in one of the read sets.
		 */
		public final boolean hasAnyAccess() {
			ensureComputed();
			return access.isEmpty() == false;
		}

		public final boolean hasAnyRead() {
			ensureComputed();
			return !(readDrafts.isEmpty() && readPublished.isEmpty() && readOwn.isEmpty());
		}
	}

	/**
	 * Permission sets are not computed here. They wait until first use, so the projects string can
	 * be set after construction.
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
		if (!filters.isEmpty()) {
			ret.append(" (");
			StringUtil.getNullSkippingJoiner(' ').appendTo(ret, filters);
			ret.append(")");
		}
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
		if (!StringUtils.isBlank(sortby)) {
			ret.append(" sorted by ");
			ret.append(sortby);
		}
		ret.append("]");
		return ret.toString();
	}

	public abstract SearchEngine<?, ?> getEngine();

	/**
	 * Defaults to the "p" and "authorid" fields.
	 */
	public void setBoostFields(Set<String> boostFields) {
		this.boostFields = boostFields;
	}

	public GetProperty getAttributes() {
		return attributes;
	}

	public void setAttributes(Attributes attributes) {
		this.attributes = attributes;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getFilter() {
		return StringUtil.join(filters, ' ');
	}

	/**
	 * Binds each incoming filter to this query's engine; a null list leaves the filters empty.
	 */
	public void setFilters(List<? extends SearchFilter> filters) {
		this.filters.clear();
		if (filters != null) {
			filters.stream().map(filter -> Filter.asQueryFilter(getEngine(), filter)).forEach(this.filters::add);
		}
	}

	public final List<Filter> getFilters() {
		return Collections.unmodifiableList(filters);
	}

	/**
	 * Splits on spaces while keeping quoted groups together, so a quoted group containing spaces
	 * stays one filter; a blank string clears the filters.
	 */
	public void setFilter(String filter) {
		filters.clear();

		filter = StringUtils.trimToNull(filter);
		if (filter != null) {
			ArrayList<String> filterStrings = new ArrayList<>();
			StringSplitUtil.parseQuotedGroupedList(filter, filterStrings, " ");
			filterStrings.stream().map(this::createFilter).forEach(filters::add);
		}
	}

	public String getSearchType() {
		return searchType;
	}

	public void setSearchType(String searchType) {
		if (StringUtils.isBlank(searchType)) {
			searchType = null;
		}
		this.searchType = searchType;
	}

	public String getSortBy() {
		return sortby;
	}

	public void setSortBy(String sortby) {
		// Stored in the engine's translated form, so getSortBy and getSdkSortOrder see the
		// translated value.
		this.sortby = translateSortBy(sortby);
	}

	/**
	 * Returns the SDK sort order for the current sort.
	 */
	public int getSdkSortOrder() {
		// Matches against the translated sortby; a null or empty value gives 25 and any other
		// unmatched value gives 0.
		switch (StringUtils.defaultString(sortby)) {
		case "+creationdate":
			return 1;
		case "-creationdate":
			return 2;
		case "":
			return 25;
		default:
			return 0;
		}
	}

	/**
	 * Possible values depend on engine implementation.
	 */
	public String getSimilarType() {
		return similarType;
	}

	/**
	 * Possible values depend on engine implementation.
	 */
	public void setSimilarType(String similarType) {
		this.similarType = similarType;
	}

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
		// StringUtils.isWhitespace is true for "" and for all-whitespace strings, so both become
		// null; the same rule applies to types, statuses and projects below.
		if (StringUtils.isWhitespace(similarTo)) {
			similarTo = null;
		}
		this.similarTo = similarTo;
	}

	public String getTypes() {
		return types;
	}

	public void setTypes(String types) {
		if (StringUtils.isWhitespace(types)) {
			types = null;
		}
		this.types = types;
	}

	public String getStatuses() {
		return statuses;
	}

	public void setStatuses(String statuses) {
		if (StringUtils.isWhitespace(statuses)) {
			statuses = null;
		}
		this.statuses = statuses;
	}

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

	public void setProjects(String projs) {
		if (StringUtils.isWhitespace(projs)) {
			projs = null;
		}
		this.projs = projs;
	}

	public String getFacets() {
		return facets;
	}

	public void setFacets(String facets) {
		this.facets = facets;
	}

	/**
	 * Returns true if this query was generated internally rather than requested by a user. Internal queries skip the project permission
	 * checks of {@link #checkCreateQueryX()}.<p>
	 */
	public boolean isInternal() {
		return mode == ActualMode.INTERNAL;
	}

	/**
	 * A URL to a page for this search query.<p>
	 *
	 * @param url the URL to fill in with the query parameters
	 * @param useSpecificEngineViewType whether to use the engine's own view type instead of the generic search view
	 */
	public String getResultsURL(TractionUrl url, boolean useSpecificEngineViewType) {
		// A null query or the match-all query is written as an empty query parameter.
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
		// showDuplicates is true when the attribute has a non-blank value.
		url.putBooleanProperty("showDuplicates", hasNonEmptyAttributeValue("showDuplicates"));

		// The subclass adds its engine-specific parameters last, after the common ones.
		addOtherUrlParameters(url);

		return url.toString();
	}

	public final String getProjUrlParameter() {
		// Project names joined with commas, or "*" when the expansion yields null.
		return Objects.toString(expandProjectsForQuery(context.getSdkFactory().createProjects(context, projs, false)), "*");
	}

	public abstract Q createQuery(CJournalRequest jrequest);

	public abstract QueryResult<Q, D> run(CJournalRequest jrequest);

	protected abstract String translateSortBy(String sortBy);

	protected abstract void addOtherUrlParameters(TractionUrl url);

	/**
	 * Defaults shared by engines; subclasses override them to match their own field names and
	 * syntax.
	 */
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

	protected abstract void addStatusFilter(Q query, Status status, boolean enabled);

	/**
	 * Applies each status from getStatusesForFiltering as an include filter (true) or an exclude
	 * filter (false).
	 */
	protected void addStatusFilters(Q query) {
		for (Map.Entry<Status, Boolean> status2filter : getStatusesForFiltering().entrySet()) {
			addStatusFilter(query, status2filter.getKey(), status2filter.getValue());
		}
	}

	protected final Map<Status, Boolean> getStatusesForFiltering() {
		// With no statuses requested, only hidden entries are excluded.
		if (statuses == null) {
			return ImmutableMap.of(Status.HIDDEN, false);
		}

		ImmutableMap.Builder<Status, Boolean> filters = ImmutableMap.builder();

		ArrayList<String> statuslist = new ArrayList<>();
		NativeTypeConversion.string2list(statuses, statuslist);

		// A lock filter applies only when exactly one of locked and unlocked is requested; both or
		// neither add none. The lock group and the publication group put different keys, so the
		// builder never sees a duplicate key.
		int statusMask = statuslist2mask(statuslist);
		if (Status.LOCKED.isInStatus(statusMask)) {
			if (!Status.UNLOCKED.isInStatus(statusMask)) {
				filters.put(Status.LOCKED, true);
			}
		} else if (Status.UNLOCKED.isInStatus(statusMask)) {
			filters.put(Status.UNLOCKED, true);
		}

		// combinations of published, draft and hidden are filtered by excluding
		// the status that was not requested

		if (Status.PUBLISHED.isInStatus(statusMask)) {
			if (Status.DRAFT.isInStatus(statusMask)) {
				if (!Status.HIDDEN.isInStatus(statusMask)) {
					filters.put(Status.HIDDEN, false);
				}
			} else if (Status.HIDDEN.isInStatus(statusMask)) {
				filters.put(Status.DRAFT, false);
			} else {
				filters.put(Status.PUBLISHED, true);
			}
		} else if (Status.DRAFT.isInStatus(statusMask)) {
			if (Status.HIDDEN.isInStatus(statusMask)) {
				filters.put(Status.PUBLISHED, false);
			} else {
				filters.put(Status.DRAFT, true);
			}
		} else if (Status.HIDDEN.isInStatus(statusMask)) {
			filters.put(Status.HIDDEN, true);
		}
		// Example: statuses naming published and draft give {HIDDEN=false}, and hidden alone gives
		// {HIDDEN=true}. A non-null string naming none of the five statuses gives an empty map,
		// so, unlike null, nothing is excluded.
		return filters.build();
	}

	/**
	 * Builds a bit mask of the requested statuses by checking each status's single-character code
	 * against the list.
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
		// A list entry must equal the status character exactly; longer names do not match.
		if (statuslist.contains(String.valueOf(status.getChar()))) {
			ret = status.addToStatus(ret);
		}
		return ret;
	}

	protected final String getQueryDisjunction(Iterator<String> terms) {
		// An empty iterator yields null rather than "()". Example: terms a and b with the default
		// separator give "(a OR b)".
		if (!terms.hasNext()) {
			return null;
		}
		StringBuilder query = new StringBuilder("(");
		StringUtil.getNullSkippingJoiner(getDisjunctionTermSeparator()).appendTo(query, terms);
		query.append(")");
		return query.toString();
	}

	protected final String getQueryConjunction(Iterator<String> terms) {
		// Joins like getQueryDisjunction but with the conjunction separator, for example "(a AND
		// b)".
		if (!terms.hasNext()) {
			return null;
		}
		StringBuilder query = new StringBuilder("(");
		StringUtil.getNullSkippingJoiner(getConjunctionTermSeparator()).appendTo(query, terms);
		query.append(")");
		return query.toString();
	}

	protected String getAccessFilterQuery() {
		// One access-field term per project id, OR-ed together; null when the access set is empty.
		return getQueryDisjunction(getFilterProjectsAccess().stream().map(getProjectAccessFilterFormat()).iterator());
	}

	protected String getReadFilterQuery() {
		return getQueryDisjunction(getAllProjectReadFilters().iterator());
	}

	protected Stream<String> getAllProjectReadFilters() {
		// Read-draft terms use the "d" suffix, read-published terms no suffix and read-own terms
		// "a" plus the user id. Example: project 5 and user 12 yield read values "5d", "5" or
		// "5a12", depending on the set the project is in.
		return Stream.concat(getProjectReadFilterTerms(getFilterProjectsReadDrafts(), getReadDraftsFilterSuffix()),
				Stream.concat(getProjectReadFilterTerms(getFilterProjectsReadPublished(), ""),
						getProjectReadFilterTerms(getFilterProjectsReadOwn(), getReadOwnFilterSuffix())));
	}

	protected final Function<Project, String> getProjectAccessFilterFormat() {
		String projectsAccessFieldName = getProjectsAccessField();
		return p -> EntryField.createSearchFilter(projectsAccessFieldName, String.valueOf(p.getId()));
	}

	protected final Function<Project, String> getProjectReadFilterFormat(String suffix) {
		String projectsReadFieldName = getProjectsReadField();
		// The suffix is appended directly to the numeric project id.
		return p -> EntryField.createSearchFilter(projectsReadFieldName, p.getId() + suffix);
	}

	protected final Stream<String> getProjectReadFilterTerms(Set<Project> projects, String suffix) {
		return projects.stream().map(getProjectReadFilterFormat(suffix));
	}

	protected boolean isAdvancedQuery() {
		if (DEFAULT_ADVANCED_QUERY_TYPE.equals(searchType)) {
			return true;
		}
		return false;
	}

	/**
	 * An advanced query is passed through whole as one term; a simple query is split into parts.
	 */
	public List<String> getQueryTerms() {
		String useQuery = (query != null ? query : "");
		if (isAdvancedQuery()) {
			return Collections.singletonList(useQuery);
		}
		List<String> parts = getSimpleQueryParts(useQuery);

		// Quote parts like "a:" so they don't trigger field syntax
		int sz = parts.size();
		for (int i = 0; i < sz; i++) {
			String part = parts.get(i);
			// Only unquoted, non-blank parts are checked. A part ending with an unescaped ':' is
			// wrapped in double quotes, with its inner double quotes escaped. Example: tag:
			// becomes "tag:" and a lone ":" is quoted, while a\: and a:b are left alone.
			if (!StringUtil.isSingleOrDoubleQuoted(part) && !StringUtils.isBlank(part)) {
				// add quotes around grouped expression ending with an unescaped ':'
				int len = part.length();
				if (part.charAt(len - 1) == ':' && (len == 1 || part.charAt(len - 2) != '\\')) {
					parts.set(i, '"' + StringEscapeUtil.escapeChars(part, '"') + '"');
				}
			}
		}

		return parts;
	}

	protected final Filter createFilter(String filterString) {
		return new Filter(getEngine(), filterString);
	}

	/**
	 * These getters trigger the lazy permission computation.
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

	public GetProperty asGetProperty() {
		return getSearchQueryGetProperty();
	}

	protected abstract SearchQuery<Q, D>.SearchQueryGetProperty getSearchQueryGetProperty();

	protected final Set<String> getRequestedFacetNames() {
		Set<String> reqFacets = new LinkedHashSet<>();
		SearchEngine<?, ?> engine = getEngine();

		// Without an explicit facets string, the list comes from the user preference named after
		// the engine plus "_facets".
		if (StringUtils.isBlank(facets)) {
			SimpleProperties.loadList(context.getUser().getUserPreferences(context).getProperties(), engine.getName() + "_facets",
					reqFacets, 1);
		} else {
			NativeTypeConversion.string2list(facets, reqFacets);
		}

		// remove non-existing facets
		reqFacets.removeIf(s -> engine.getFacet(s) == null);

		return reqFacets;
	}

	/**
	 * Collects every comma-split value of the attribute; callback runs only when at least one
	 * value is found.
	 */
	protected void attr2array(String name, Consumer<String[]> callback) {
		ArrayList<String> list = new ArrayList<>();
		attributes.foreachSplitValue(name, new ForEachSplitValueCallback(list::add));

		if (!list.isEmpty()) {
			callback.accept(list.toArray(new String[list.size()]));
		}
	}

	protected <E extends Enum<E>> E attr2enum(Class<E> enumType) {
		return attr2enum(enumType, null);
	}

	/**
	 * The attribute name is the enum's simple name with a lowercase first letter, so WildcardMode
	 * is read from "wildcardMode". Enum.valueOf throws IllegalArgumentException for a value that
	 * is not a constant name and NullPointerException for a null value.
	 */
	protected <E extends Enum<E>> E attr2enum(Class<E> enumType, String defaultValue) {

		return Enum.valueOf(enumType, SimpleProperties.loadString(attributes, getAttributeName(enumType), defaultValue));
	}

	private static String getAttributeName(Class<? extends Enum<?>> enumType) {
		String name = enumType.getSimpleName();
		return name.substring(0, 1).toLowerCase() + name.substring(1);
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

	protected boolean hasNonEmptyAttributeValue(String name) {
		// Blank values count as missing.
		if (StringUtils.isBlank(SimpleProperties.loadString(attributes, name, null))) {
			return false;
		}
		return true;
	}

	protected <E extends Enum<E>> boolean hasNonEmptyAttributeValue(Class<E> enumType) {
		return hasNonEmptyAttributeValue(getAttributeName(enumType));
	}

	protected DefaultSuggestionBooster getSuggestionBooster(CJournalRequest jrequest, Boosts boosts) {
		Set<String> useBoostFields;
		if (boostFields == null) {
			useBoostFields = ImmutableSet.of("p", "authorid");
		} else {
			// Copies the caller's set, so later changes to it don't alter the cache key.
			useBoostFields = ImmutableSet.copyOf(boostFields);
		}
		return DefaultSuggestionBooster.getInstance(this, jrequest, useBoostFields, boosts);
	}

	protected String getReadDraftsFilterSuffix() {
		return "d";
	}

	protected String getReadOwnFilterSuffix() {
		// Ties the read-own filter to the current user's id, for example "a12" for user 12.
		return "a" + context.getUser().getId();
	}

	/**
	 * Checks access before read, so a user with neither gets the access message. The first check
	 * triggers the lazy permission computation.
	 */
	protected final void checkCreateQueryX() {
		if (isInternal()) {
			// internal lookups don't require the user to have access
			// to the containing projects
			return;
		}
		if (!projectsForFilters.hasAnyAccess()) {
			throw new MessageException(i18n.core("extsearch_requires_access_permission_exception_message"));
		}

		if (!projectsForFilters.hasAnyRead()) {
			throw new MessageException(i18n.core("extsearch_requires_read_permission_exception_message"));
		}
	}
}
