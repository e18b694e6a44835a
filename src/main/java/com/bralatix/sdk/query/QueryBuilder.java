package com.bralatix.sdk.query;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.EnableFeatureMode;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.FileRequest;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.query.StickyJournalRequestModifications.SearchExpressionTextFormat;
import com.bralatix.sdk.query.StickyJournalRequestModifications.SearchModification;
import com.bralatix.sdk.query.StickyJournalRequestModifications.SearchModificationType;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ChunkNavigation;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.StackedEntryFormat;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.view.HistoryEntryFormat;
import com.bralatix.view.SingleEntryFormat;
import com.bralatix.view.TopicEntryFormat;

import java.util.Comparator;
import java.util.Date;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Encapsulates functionality for applying various query related modifications
 * and producing appropriate {@link JournalRequest}'s to execute queries.
 * <p>Basic rundown of typical usage pattern:</p>
 * <ul>
 * 	<li>{@link #createInstance(Scope, Scope, JournalRequest, StickyJournalRequestModifications, LocalJournalRequestModifications)} -- gets a {@link QueryBuilder}.
 * 		<ul>
 * 			<li>One creates a <dfn>sticky</dfn> {@link JournalRequest} (may be empty or have initial
 * 				modifications applied before passing in).</li>
 * 			<li>The sticky modifications are applied to it, then a <dfn>local</dfn> copy of it
 * 				receives the local modifications.</li>
 * 		</ul>
 * 	</li>
 * </ul>
 * 
 * <hr />
 * <h6><strong>NOTE</strong> regarding USE WITHIN OTHER CODE:</h6>
 * NOTE: This class is NOT currently within the documented and stable part of the SDK API.
 * This class is used internally by the SDK and is marked <i>{@link Beta}</i>.
 */
@Beta
public final class QueryBuilder {
	/**
	 * Standard/default instance of {@link LocalJournalRequestModifications}
	 * for applying no chunking modifications to the local {@link JournalRequest}.
	 */
	public static final LocalJournalRequestModifications NO_CHUNKING_MODIFICATIONS
		= new LocalJournalRequestModifications() {
			// Chunking is never used, so getMin and getMax always act as the bounds.
			@Override final
			public EnableFeatureMode getChunkSupportMode(final Scope scope)
				{ return EnableFeatureMode.NO; }
			@Override final
			public int getMin(final Scope scope) { return 0; }
			// Integer.MAX_VALUE sets no practical upper limit on results.
			@Override final
			public int getMax(final Scope scope) { return Integer.MAX_VALUE; }
			// Null is passed straight to setEntriesToSkip, meaning there are no entries to skip.
			@Override final
			public Set<TractionId> getEntriesToSkip(final Scope scope) { return null; }
			@Override final 
			public boolean isForUnifiedSearch(final Scope scope) { return false; }	
		};


	public static enum SingleEntryType {
		NORMAL,
		EXACT
	  , SIDEBAR
	  
	  ;
		
		/**
		 * Lookup a single entry type object from the traction spec string.
		 * 
		 * @param type String from traction spec
		 * 
		 * @return instance if matching type, <tt>null</tt> otherwise
		 */
		public static final SingleEntryType get(String type) {
			// "exact" and "exactentry" both map to EXACT; any other string, null included, returns
			// null.
			if("single".equals(type)) return NORMAL;
			else if("exactentry".equals(type) || "exact".equals(type)) return EXACT;
			else if("sidebarentry".equals(type)) return SIDEBAR;
			
			return null;
		}
	};


	public static final String TYPE_GOAL = "goal";

	public static final String TYPE_EXACTENTRY_ALIAS = "exact";
	
	public static final String TYPE_DOCUMENT = "document";
	public static final String TYPE_GOALS = "goals"; 
	public static final String TYPE_MILESTONE = "milestone";
	public static final String TYPE_EVENTS = "events";
	public static final String TYPE_RELATED_GOALS = "relatedgoals";
	public static final String TYPE_RELATED_MILESTONES = "relatedmilestones";

	public static final String TYPE_RELATED = "related";
	public static final String TYPE_WITH_SECTIONS = "withsections";

	public static final String TYPE_MESSAGE = "message";
	public static final String TYPE_SIDEBARENTRY = "sidebarentry";

	public static final String TYPE_EXTSEARCH_ENTRIES = "extsearchentries";
	
	public static final String VOLUME_BRIEF = "brief";
	public static final String VOLUME_FULL = "full";
	public static final String VOLUME_COMMENTS = "comments";
	public static final String VOLUME_FEED = "feed";

	public static final char PROJECTS_BY_PERMISSION_SPEC_CHAR = '*';
	public static final String PROJ_WILDCARD_ALL_INCLUDING_INACTIVE = "**";

	public static final String COMMENT_VOLUME_EXPANDED = "expanded";
	public static final String COMMENT_VOLUME_COLLAPSED = "collapsed";
	public static final String COMMENT_VOLUME_HIDDEN = "hidden";

	/**
	 * Checks if <code>type</code> is one of the standard/legacy request types and, if so, returns
	 * the associated {@link EntryFormat} class type.
	 * 
	 * @param type Request type to check.
	 * @return The class providing {@link EntryFormat} support for <code>type</code>; <code>null</code>
	 * 		if <code>type</code> is not one from the legacy set of request types.
	 */
	public static final Class<? extends EntryFormat> getEntryFormatForStandardRequestType(final String type) {
		final Class<? extends EntryFormat> result;
		// Switching on a null String throws, except that the "case null" label below catches it
		// and returns null.
		switch (type) {
			  // "single" and "message" => SingleEntryFormat
			  case "single"
			: case "message":
				result = SingleEntryFormat.class;
				break;
			  // group of topic related types => TopicEntryFormat
			  case "cat"
			: case "addcat"
			: case "addcatpresent"
			: case "remcat"
			: case "remcatgone":
				result = TopicEntryFormat.class;
				break;
				// "correct" and "history" => HistoryEntryFormat 
			  case "correct"
			: case "history":
				result = HistoryEntryFormat.class;
				break;
			  // group of stack related types => StackedEntryFormat
			  case "multi"
			    : case "flatthread"
			    : case "flatsubthread"
			    : case "rchron"
			    : case "authoredby"
			    : case "attach"
			    : case "recent"
			    : case "collection"
			    : case "activethreads"
			    : case "discussions"
			    : case "addedpages"
			    : case "renamedpages"
			    : case "orphanedpages"
			    : case "published"
			    : case "unpublished"
			    : case "rejected" 
			    : case "unrejected"
			    : case "locked"
			    : case "unlocked"
			    : case "namerefs"
			    : case "all"
			    : case "feed"
				: case "tasks"
				: case "milestones"
				: case "goals"
				: case "events"
			      // special goal/milestone types
			    : case "goal"
			    : case "milestone"
			    : case "withsections":		
					result = StackedEntryFormat.class;
					break;
			// Null and unrecognised types both give null, so callers cannot tell them apart.
			case null, default:
				result = null;
				break;
		}
		return result;
	}


	/**
	 * Apply {@link StickyJournalRequestModifications#getRenderer()} to the
	 * given JournalRequest
	 */
	public static final void applyRenderer(final StickyJournalRequestModifications mods, final JournalRequest jreq) {
		final String renderer = mods.getRenderer();
		if (renderer != null) {
			jreq.setRenderer(renderer);
		}
	}


	/**
	 * Apply {@link StickyJournalRequestModifications#getVolume()} to the
	 * given JournalRequest
	 */
	public static final void applyVolume(final StickyJournalRequestModifications mods, final JournalRequest jreq) {
		final String volume = mods.getVolume();
		applyVolume(jreq, volume);
	}

	
	/**
	 * Apply <code>volume</code> to <code>jreq</code>.
	 */
	public static final void applyVolume(final JournalRequest jreq, final String volume) {
		
		// Null or empty leaves the request's current volume untouched.
		if(StringUtils.isEmpty(volume)) return;
		
		switch(volume.toLowerCase()) {
			case VOLUME_BRIEF: jreq.setVolume('y'); break;
			case VOLUME_FULL: jreq.setVolume('n'); break;
			case VOLUME_COMMENTS: jreq.setVolume('c'); break;
			case VOLUME_FEED: jreq.setVolume('f'); break;
			
			// Unrecognised values pass through by their first character, so "brief" becomes 'y'
			// but "yes" also becomes 'y'.
			default: jreq.setVolume(volume.charAt(0)); break;
		}
	}


	/**
	 * Apply {@link StickyJournalRequestModifications#getCommentVolume()} to the
	 * given JournalRequest; unrecognized values are passed on by their first character.
	 */
	private static final void applyCommentVolume(final StickyJournalRequestModifications mods, final JournalRequest jreq) {
		// Whitespace-only values are treated as absent; the value is trimmed before its first
		// character is taken.
		final String commentvolume = StringUtils.trimToNull(mods.getCommentVolume());
		if (commentvolume != null) {
			switch(commentvolume.toLowerCase()) {
				case COMMENT_VOLUME_EXPANDED: jreq.setCommentVolume('e'); break;
				case COMMENT_VOLUME_COLLAPSED: jreq.setCommentVolume('c'); break;
				case COMMENT_VOLUME_HIDDEN: jreq.setCommentVolume('h'); break;

				default: jreq.setCommentVolume(commentvolume.charAt(0)); break;
			}
		}
	}


	/**
	 * Apply the effective focus range of <code>mods</code> to the given JournalRequest
	 */
	public static final void applyEffectiveFocusRange(final StickyJournalRequestModifications mods,
			final JournalRequest stickyJreq, final Scope localScope) {
		applyEffectiveFocusRange(stickyJreq, localScope, getEffectiveFocusRange(mods));
	}


	/**
	 * Applies given <code>focusRange</code> to <code>jreq</code> via {@link JournalRequest#setFocusRange(DateRange)}.
	 * <p>Also sets appropriate URL focus range parameters via {@link DateRange#setUrlParameters}
	 * on URL of <code>localScope</code>.</p>
	 * 
	 * @param jreq Target to apply focus range to.
	 * @param localScope Used to get and set the current URL generator so correct focus date
	 * 		params (as per <code>focusRange</code>) may be applied to URL.
	 * @param focusRange Desired focus range; if <code>null</code>, no operation will occur on
	 * 		<code>jreq</code> or <code>localScope</code>.
	 */
	public static final void applyEffectiveFocusRange(final JournalRequest jreq, final Scope localScope,
			final DateRange focusRange) {
		if (focusRange != null) {
			// set focus range on JReq
			jreq.setFocusRange(focusRange);
			// update URL parameters to reflect focus range
			final TractionUrl url = localScope.getCurrentUrlGenerator().getUrl(localScope.getContext()).copy();
			focusRange.setUrlParameters(localScope.getContext(), url);
			// update URL on scope to reflect focus range
			localScope.setCurrentUrlGenerator(url.getUrlGenerator());
		}
	}


	/**
	 * Determines the focus range, as much as possible based off of the given <tt>mods</tt>.
	 */
	public static final DateRange getEffectiveFocusRange(final StickyJournalRequestModifications mods) {
		return getEffectiveFocusRange(mods::getFocusRangeStartDate,
				mods::getFocusRangeEndDate,
				mods::getFocusRangeSlice,
				mods::getCurrentFocusRangeFocusDate,
				mods::getFocusRange);
	}


	/**
	 * Determines a focus range from the given providers: start/end dates if either is set,
	 * otherwise a slice around the current focus date if a slice is set, otherwise the
	 * provided focus range.
	 * 
	 * @return A range based on the given arguments and their status as blank/non-blank
	 */
	public static final DateRange getEffectiveFocusRange(final Supplier<String> sdateProvider,
			final Supplier<String> edateProvider, final Supplier<String> sliceProvider,
			final Supplier<Date> currentFocusDateProvider, final Supplier<DateRange> focusRangeProvider) {
		final DateRange range;

		final String sdate = StringUtils.trim(sdateProvider.get());
		final String edate = StringUtils.trim(edateProvider.get());
		// Explicit dates win over a slice, and either date alone is enough; the missing one is
		// passed on blank.
		if (StringUtils.isNotBlank(sdate) || StringUtils.isNotBlank(edate)) {
			range = new StandardDateRange(sdate, edate);
		}
		else {
			final String slice = StringUtils.trim(sliceProvider.get());
			if (StringUtils.isNotBlank(slice)) {
				// The slice is measured from the current focus date; 11 is passed as the second
				// argument to getRangeUnit.
				range = new StandardDateRange(currentFocusDateProvider.get(),
						DateRange.getRangeUnit(slice, 11));
			}
			else {
				// May return null, in which case applyEffectiveFocusRange does nothing.
				range = focusRangeProvider.get();
			}
		}
		return range;
	}


	/**
	 * Apply {@link StickyJournalRequestModifications#getProj()} to the given JournalRequest
	 */
	private static final void applyProjects(final StickyJournalRequestModifications mods,
			final JournalRequest jreq, final Scope localScope) {
		final String proj = mods.getProj();
		if(StringUtils.isBlank(proj)) return; // must be some proj to apply...

		final Context context = localScope.getContext();
		Set<? extends Project> projs = getProjectsSpecial(context, proj);
		if (projs == null) {
			// assume it is a normal id/name proj
			projs = context.getSdkFactory().createProjectsFromIdsOrNames(Strings.CS.remove(proj, "::"));
			if (projs.isEmpty()) {
				// treat no matching projects as unrecognized
				projs = null;
			}
		}

		// A lone "*" matches no special form, so it is accepted with null projects; any other
		// unresolved spec throws before the URL is changed.
		if (projs == null && !"*".equals(proj)) {
			throw new ConfigurationException("Unrecognized/unsupported space-scoping '"+proj+"'.");
		}

		jreq.setProjects(projs);
		// update URL
		final TractionUrl url = localScope.getCurrentUrlGenerator().getUrl(localScope.getContext()).copy();
		url.setProj(proj);
		localScope.setCurrentUrlGenerator(url.getUrlGenerator());
	}


	/**
	 * Resolves the special proj forms: "**" gives all visible projects, "*p*" gives active
	 * projects with permission p, and "*ps*" gives projects with permission p filtered by status
	 * s. Other strings return null.
	 */
	public static final Set<? extends Project> getProjectsSpecial(final Context context, final String proj) {

		// Blank strings return null, so the caller falls back to id or name lookup.
		if (StringUtils.isBlank(proj)) return null;
		
		if (PROJ_WILDCARD_ALL_INCLUDING_INACTIVE.equals(proj)) {
			return context.getProjects().getAllVisibleProjects();
		}
		else if (proj.length() == 3 && proj.charAt(0) == PROJECTS_BY_PERMISSION_SPEC_CHAR
				&& proj.charAt(2) == PROJECTS_BY_PERMISSION_SPEC_CHAR) {
			return getProjects(context, proj.charAt(1), ActiveStatusFilter.ACTIVE);
		}
		else if (proj.length() == 4 && proj.charAt(0) == PROJECTS_BY_PERMISSION_SPEC_CHAR
				&& proj.charAt(3) == PROJECTS_BY_PERMISSION_SPEC_CHAR) {
			final ActiveStatusFilter statusFilterTemp;
			// The status letter is case-insensitive; anything other than i or e means active,
			// which matches getProjectsByPermissionSpec's use of the enum name's first letter.
			switch (proj.charAt(2)) {
				case 'i':
				case 'I': statusFilterTemp = ActiveStatusFilter.INACTIVE; break;
				case 'e':
				case 'E': statusFilterTemp = ActiveStatusFilter.EITHER; break;

				default: statusFilterTemp = ActiveStatusFilter.ACTIVE; break;
			}
			final ActiveStatusFilter statusFilter = statusFilterTemp;

			return getProjects(context, proj.charAt(1), statusFilter);
		}
		else return null;
	}

	
	private static final Set<? extends Project> getProjects(final Context context, final char permChar,
			final ActiveStatusFilter statusFilter) {
		final Permission perm = Permission.getPermission(permChar);
		// An unknown permission character, or one that is not a project permission, returns null,
		// so the spec counts as unrecognised.
		if (perm != null && perm.isProjectPermission()) return context.getProjects().get(perm, statusFilter);
		else return null;
	}

	
	/**
	 * Apply search expression from {@link StickyJournalRequestModifications#getFind()} or
	 * {@link StickyJournalRequestModifications#getSearch()} to the given JournalRequest
	 */
	private static final void applyPrimarySearchExpression(final StickyJournalRequestModifications mods,
			final JournalRequest jreq) {
		// The prefix-format find takes precedence; the infix search is tried only when find
		// changed nothing, that is, when it was null or failed to parse.
		if (applyPrimarySearchExpression(mods.getFind(), jreq, SearchExpressionTextFormat.PREFIX)) {
			return;
		}
		applyPrimarySearchExpression(mods.getSearch(), jreq, SearchExpressionTextFormat.INFIX);
	}


	/**
	 * Applies given <code>exprText</code> to given <code>jreq</code> as per given <code>format</code>.
	 * 
	 * @see #applyPrimarySearchExpression(String, JournalRequest, BiFunction, BiConsumer)
	 */
	private static final boolean applyPrimarySearchExpression(final String exprText, final JournalRequest jreq,
			final SearchExpressionTextFormat format) {
		return applyPrimarySearchExpression(exprText, jreq, format, SearchModificationType.SET);
	}


	/**
	 * Applies given <code>exprText</code> to given <code>jreq</code>.
	 * Logic in this method uses provided <code>getSearchExpr</code> and <code>setSearchExpr</code>
	 * to do appropriate parsing and setting on <code>jreq</code>.
	 * 
	 * @return <code>true</code> if the search state of <code>jreq</code> was changed.
	 */
	private static final boolean applyPrimarySearchExpression(final String exprText, final JournalRequest jreq,
			final BiFunction<CJournalRequest, String, SearchExpression> getSearchExpr,
			final BiConsumer<JournalRequest, SearchExpression> setSearchExpr) {
		// Null means "not specified" and leaves the request unchanged, while blank explicitly
		// turns search off.
		if (exprText == null) {
			return false;
		}
		else {
			final String exprText2 = exprText.trim();
			if (exprText2.isEmpty()) {
				// blank expression deactivates search
				jreq.setSearchActive(false);
				return true;
			}
			else {
				final SearchExpression expr = getSearchExpr.apply(jreq, exprText2);
				// An expression that cannot be parsed is ignored and the prior search state is
				// kept.
				if (expr == null) {
					return false;
				}
				setSearchExpr.accept(jreq, expr);
				jreq.setSearchActive(true);
				return true;
			}
		}
	}


	/**
	 * Apply the standard, entry type and custom search modifications of <code>mods</code> to the
	 * given {@link JournalRequest}.
	 */
	private static final void applySearchModifications(final StickyJournalRequestModifications mods,
			final JournalRequest jreq) {

		// Modifications run in this order: standard, then entry-type, then custom; each one that
		// applies forces search active.
		final Iterable<SearchModification> searchModifications = Iterables.concat(
				mods.getStandardSearchModifications(),
				getIncludeExcludeEntryTypesSearchModification(mods),
				mods.getCustomSearchModifications());
		
		for (final SearchModification mod : searchModifications) {
			final boolean appliedCurrent = mod.apply(jreq);
			// Search is only ever turned on here, never off.
			if (appliedCurrent && !jreq.getSearchActive()) {
				jreq.setSearchActive(true);
			}
		}
	}


	/**
	 * Gets the {@link SearchModification}s for the exclusion/inclusion of entry types according
	 * to <code>mods</code>.
	 * <p>These are infix ADD_CONJUNCTION_OR_SET modifications; comments are excluded if
	 * <code>mods</code> skips comments.</p>
	 */
	private static final Iterable<SearchModification> getIncludeExcludeEntryTypesSearchModification(
			final StickyJournalRequestModifications mods) {
		Set<String> excludeTypeNames = Entry.TypeName.toValidTypeNames(mods.getExcludeEntryTypes());
		// When comments are skipped, "comment" is added to the exclusions; union is used because
		// toValidTypeNames' result may not be mutable.
		if (mods.skipComments() && !excludeTypeNames.contains("comment")) {
			excludeTypeNames = Sets.union(excludeTypeNames, ImmutableSet.of("comment"));
		}
		final Set<String> includeTypeNames = Entry.TypeName.toValidTypeNames(mods.getIncludeEntryTypes());

		// prepare pieces, if any, for to include and exclude type clauses, build these...
		final ImmutableList.Builder<SearchModification> builder = ImmutableList.builder();
		if (!excludeTypeNames.isEmpty()) {
			// For example, excluding {comment, page} produces "NOT t(comment,page)". It is
			// combined as an infix conjunction, or set if no search exists yet.
			builder.add(SearchModification.createInstance(SearchModificationType.ADD_CONJUNCTION_OR_SET,
					SearchExpressionTextFormat.INFIX, "NOT t("+StringUtil.join(excludeTypeNames, ',')+")"));
		}
		if (!includeTypeNames.isEmpty()) {
			builder.add(SearchModification.createInstance(SearchModificationType.ADD_CONJUNCTION_OR_SET,
					SearchExpressionTextFormat.INFIX, "t("+StringUtil.join(includeTypeNames, ',')+")"));
		}
		// return the appropriate modifications, if any
		return builder.build();
	}


	/**
	 * Apply {@link StickyJournalRequestModifications#getFilterProvider()} to the given JournalRequest
	 */
	private static final void applyFilters(final StickyJournalRequestModifications mods, final JournalRequest jreq) {
		final JournalRequest.FilterProvider jrfp = mods.getFilterProvider();
		if (jrfp != null) {
			jreq.setFilters(jrfp);
		}
	}


	/**
	 * Apply sort order from {@link StickyJournalRequestModifications#getSort()} to
	 * the given JournalRequest.
	 */
	private static final void applySortOrder(final StickyJournalRequestModifications mods,
			final JournalRequest jreq, final Scope localScope) {
		final int sort = mods.getSort();
		// -1 means no sort was requested, matching getDefaultSortForType's "no default".
		if (sort == -1) {
			return;
		}
		final Context context = localScope.getContext();
		// 101 selects the custom comparator; with no comparator nothing changes, including the
		// URL.
		if (sort == 101) {
			final Comparator<? super Entry> comparator = mods.getCustomSortComparator();
			if (comparator != null) {
				jreq.setCustomSortOrder(comparator);
				// remove existing 'sort' parameter
				final TractionUrl url = localScope.getCurrentUrlGenerator().getUrl(context).copy();
				url.removeParameter("sort");
				localScope.setCurrentUrlGenerator(url.getUrlGenerator());
			}
		}
		else {
			jreq.setSortOrder(sort);
			// update 'sort' parameter in URL to include this one
			final TractionUrl url = localScope.getCurrentUrlGenerator().getUrl(context).copy();
			url.setParameter("sort", String.valueOf(sort));
			// invoke stickParameter() so that 'sort' parameter is included in any sub URLs
			url.stickParameter("sort");
			localScope.setCurrentUrlGenerator(url.getUrlGenerator());
		}
	}


	public static final void applySuggestedMaxCandidateResults(final StickyJournalRequestModifications mods,
			final JournalRequest jreq) {
		final int suggestedMax = mods.getSuggestedMaxCandidateResults();
		// 0 means unset.
		if (suggestedMax != 0) {
			jreq.setSuggestedMaxCandidateResults(suggestedMax);
		}
	}


	/**
	 * Applies the various sticky journal request modifications represented by <code>mods</code> to
	 * <code>stickyJreq</code>, using <code>localScope</code> as the basis for access to other aspects
	 * that may contribute to how changes are (cumulatively) applied.  One would typically use this
	 * before invoking {@link JournalRequest#copy()} on <code>stickyJreq</code> and
	 * {@link #applyLocalAttributesToJournalRequest(LocalJournalRequestModifications, JournalRequest, Scope)}
	 * on the copy.
	 * 
	 * @param mods Modifications to apply.
	 * @param stickyJreq Sticky JReq to modify; changes will be recorded on it and on the current
	 * 		URL generator of <code>localScope</code>.
	 * @param localScope Local scope for current thread.
	 */
	public static void applyStickyJournalRequestModifications(final StickyJournalRequestModifications mods,
			final JournalRequest stickyJreq, final Scope localScope) {
		// Only the project error is deferred, so every other setting and the URL are still applied
		// before it is thrown.
		ConfigurationException error = null;
		applyRenderer(mods, stickyJreq);
		applyVolume(mods, stickyJreq);
		applyCommentVolume(mods, stickyJreq);
		// The focus range is applied before projects, so both of their URL changes build on the
		// scope's current generator in turn.
		applyEffectiveFocusRange(mods, stickyJreq, localScope);
		// NOTE: any exception is currently stored for later throwing; this is
		// done so that the remaining aspects may be set first
		try {
			applyProjects(mods, stickyJreq, localScope);
		}
		catch (final ConfigurationException e) {
			error = e;
		}
		applyPrimarySearchExpression(mods, stickyJreq);
		applySearchModifications(mods, stickyJreq);
		applyFilters(mods, stickyJreq);
		applyEntryFormat(mods, stickyJreq, localScope);
		applySortOrder(mods, stickyJreq, localScope);
		applySuggestedMaxCandidateResults(mods, stickyJreq);
		// persist the resulting URL in the JReq
		stickyJreq.setUrl(localScope.getCurrentUrlGenerator().getUrl(localScope.getContext()), true);
		// now we may throw any exception that was encountered in this method
		if (error != null) {
			throw error;
		}
	}

	
	/**
	 * Applies entry format to {@link JournalRequest} according to 
	 * {@link StickyJournalRequestModifications#getEntryFormat()}.
	 * 
	 * NOTE: EntryFormat class should have a default constructor for this to work.
	 */
	public static void applyEntryFormat(final StickyJournalRequestModifications mods, 
			final JournalRequest jreq, final Scope localScope) {
		Class<? extends EntryFormat> entryformat = mods.getEntryFormat();
		
		if( entryformat != null ) {
			try {
				// Requires a public no-argument constructor; failures are logged and the previous
				// format is kept.
				jreq.setEntryFormat(entryformat.getConstructor().newInstance());
			}
			catch (Exception e) {
				Debug.logWarning(Debug.sdl, e, "There was a problem setting the EntryFormat class on the JournalRequest", localScope);
			}
		}
	}
	
	
	/**
	 * Modify the given JournalRequest for VIEWS SUPPORTING CHUNKING, using the view
	 * of <code>scope</code>'s context.
	 * 
	 * @param scope The scope associated with the current processing.
	 * @param jreq The target JournalRequest to set chunking aspects on.
	 * 
	 * @see #modifyJournalRequestForChunking(JournalRequest, TractionView) 
	 */
	public static final void modifyJournalRequestForChunking(final Scope scope, final JournalRequest jreq) {
		modifyJournalRequestForChunking(jreq, scope.getContext().getTractionView());
	}


	/**
	 * Modify the given JournalRequest for VIEWS SUPPORTING CHUNKING.
	 * <p>Note that this method will also ensure that the request is recorded as the {@link TractionView#getMainJournalRequest() main journal request} for <code>view</code>.</p>
	 * <p>Logic used:</p>
	 * <ul>
	 * 	<li>Uses {@link TractionView#getChunkNavigation()}'s
	 * 		{@link ChunkNavigation#modifyJournalRequest(JournalRequest) modifyJournalRequest(JournalRequest)}, if any.</li>
	 * 	<li>Calls {@link TractionView#setMainJournalRequest(JournalRequest)} to record the journal request.</li>
	 * </ul>
	 * 
	 * @param jreq The target JournalRequest to set chunking aspects on.
	 * @param view The view associated with the current processing.
	 */
	public static final void modifyJournalRequestForChunking(final JournalRequest jreq, final TractionView view) {
		final ChunkNavigation chunkNav = view.getChunkNavigation();
		if (chunkNav != null) {
			chunkNav.modifyJournalRequest(jreq);
		}
		// Recorded as the main request whether or not the view has chunk navigation.
		view.setMainJournalRequest(jreq);
	}


	/**
	 * Modifies given JournalRequest and FileRequest for chunking in context of Scope's TractionView
	 * 
	 * @see #modifyRequestForChunking(JournalRequest, FileRequest, TractionView)
	 */
	public static final void modifyRequestForChunking(final Scope scope,
			final JournalRequest jreq, final FileRequest<?> req) {
		modifyRequestForChunking(jreq, req, scope.getContext().getTractionView());
	}


	/**
	 * Modifies given JournalRequest and FileRequest for chunking as per <code>view</code>.
	 * 
	 * @see #modifyJournalRequestForChunking(JournalRequest, TractionView)
	 */
	public static final void modifyRequestForChunking(final JournalRequest jreq, final FileRequest<?> req,
			final TractionView view) {
		final ChunkNavigation chunkNav = view.getChunkNavigation();
		if (chunkNav != null) {
			chunkNav.modifyFileRequest(jreq, req);
		}
		view.setMainJournalRequest(jreq);
	}


	/**
	 * Modify the given JournalRequest for VIEWS WHICH DO NOT SUPPORT CHUNKING, using the
	 * given min and max values and resetting offset and previous chunk.
	 */
	public static final void modifyJournalRequestForNoChunking(final JournalRequest jreq, final int min, final int max) {
		// Offset and previous-chunk marker are reset so no earlier page position carries over.
		jreq.setMaxResults(max);
		jreq.setMinResults(min);
		jreq.setResultsOffset(0);
		jreq.setPreviousChunkLastResultId(null);
	}


	/**
	 * Modifies given JournalRequest and FileRequest to use the given <code>max</code>
	 * and <code>offset</code> directly.
	 */
	public static final void modifyRequestForNoChunking(final JournalRequest jreq, final FileRequest<?> req,
			final int max, final int offset) {
		// Chunking is switched on for the file request even though the method is named "no
		// chunking"; it pages by the given max and offset.
		req.setChunkingActive(true);
		req.setMaxResults(max);
		req.setOffset(offset);
		
		// The minimum is forced to 0 here, unlike modifyJournalRequestForNoChunking.
		jreq.setMinResults(0);
		jreq.setMaxResults(max);
		jreq.setResultsOffset(offset);
		jreq.setPreviousChunkLastResultId(null);
	}


	/**
	 * Applies the local-only modifications to the local JournalRequest.  (One would do any
	 * sticky modifications first via
	 * {@link #applyStickyJournalRequestModifications(StickyJournalRequestModifications, JournalRequest, Scope)}.)
	 * <p>Logic used:</p>
	 * <dl>
	 * 	<dt>Chunking aspects:</dt>
	 * 		<dd>Invokes {@link #modifyJournalRequestForChunking(Scope, JournalRequest)}
	 * 			or {@link #modifyJournalRequestForNoChunking(JournalRequest, int, int) modifyJournalRequestForNoChunking(JournalRequest, int, int)},
	 * 			depending on {@link #useChunking(Scope, EnableFeatureMode)}.</dd>
	 * 	<dt>Unified search:</dt>
	 * 		<dd>Sets or clears the unified search find context.</dd>
	 * </dl>
	 * 
	 * @see #modifyJournalRequestForChunking(JournalRequest, TractionView)
	 * @see #modifyJournalRequestForNoChunking(JournalRequest, int, int)
	 */
	public static final void applyLocalAttributesToJournalRequest(
			final LocalJournalRequestModifications mods,
			final JournalRequest jreq, final Scope localScope) {
		if (useChunking(localScope, mods.getChunkSupportMode(localScope))) {
			modifyJournalRequestForChunking(localScope, jreq);
		 } 
		 else {
			 modifyJournalRequestForNoChunking(jreq, mods.getMin(localScope), mods.getMax(localScope));
			 // set entries to skip, if any, for non-chunking
			 jreq.setEntriesToSkip(mods.getEntriesToSkip(localScope));
		 }
		
		if (mods.isForUnifiedSearch(localScope)) {
			jreq.setUnifiedSearchFindContext(localScope.getCurrent(UnifiedSearchFindContext.class));
		}
		else {
			// Cleared explicitly, because the local copy may have inherited a context from the
			// sticky request.
			jreq.setUnifiedSearchFindContext(null);
		}
	}

	
	/**
	 * Determine whether chunking is to be used for the given <code>mode</code>, based on
	 * whether the current view supports chunking.
	 */
	public static final boolean useChunking(Scope scope, EnableFeatureMode mode) {
		// The view is consulted only if the mode's apply invokes the supplier.
		return mode.apply(() -> scope.getContext().getTractionView().supportsChunking());
	}


	/**
	 * Returns the default slice to apply based on the request type.
	 * 
	 * @return Default slice for given type; <code>null</code> if no default for it.
	 */
	public static final String getDefaultSliceForType(final String type) {
		String slice;
		// Null is treated as empty, which matches no case and so gives null.
		switch (StringUtils.defaultString(type)) {
			  case TYPE_GOAL
			: case TYPE_MILESTONE
			: case "milestones"
			: case "tasks"
			: case TYPE_RELATED_GOALS
			: case TYPE_RELATED_MILESTONES
			: case TYPE_RELATED
			: case TYPE_WITH_SECTIONS:
				slice = "all";
				break;

			default:
				slice = null;
				break;
		}
		return slice;
	}


	/**
	 * Gets default sort to use for the journal request if one is not specified.
	 * 
	 * @param type The name of the request-type for this is being prepared; used to determine
	 * 		the default order for it.
	 * 
	 * @return Default sort order for <code>type</code>; -1 if no default for it (use system
	 * 		default).
	 */
	public static final int getDefaultSortForType(final String type) {
		int sort;
		// Null gives -1 here too.
		switch (StringUtils.defaultString(type)) {
			  case "actfeed":
				  sort = 2;
				  break;
			  
			  case "events":
				  sort = 13;
				  break;
				  
			  case "goals":
			  case "milestones":
			  case "tasks":
				  sort = 10;
				  break;
			  
			  default:
				  sort = -1;
				  break;
		}
		return sort;
	}


	/**
	 * Gets the project specifier for representing projects as per given <code>permission</code>
	 * and <code>statusFilter</code>.  Collection may then be obtained by passing this specifier to
	 * {@link #getProjectsSpecial(Context, String)}.
	 * 
	 * @param permission Permission filter component for returned projects; must not be <code>null</code>.
	 * @param statusFilter Active state filter for returned projects; must not be <code>null</code>.
	 * 
	 * @return Corresponding special string for use as JReq proj value.
	 * 
	 * @see #getProjectsSpecial(Context, String)
	 */
	public static final String getProjectsByPermissionSpec(final Permission permission,
			final ActiveStatusFilter statusFilter) {
		// Uses the first letter of the enum name, so it round-trips only with the i/e/other
		// letters parsed by getProjectsSpecial.
		final char activeStatusChar = statusFilter.name().charAt(0);
		return String.valueOf(new char[] { PROJECTS_BY_PERMISSION_SPEC_CHAR, permission.getChar(),
				activeStatusChar, PROJECTS_BY_PERMISSION_SPEC_CHAR });
	}


	/**
	 * Entry method for use of {@link QueryBuilder}s; prepares using supplied cohorts, applies
	 * the two different application phases and returns corresponding {@link QueryBuilder}.
	 * 
	 * @param scope Scope used when applying the local modifications.
	 * @param localScope Scope used when applying the sticky modifications.
	 * @param stickyJreq The JournalRequest to take site-specific initial values from as a base
	 * 		for the returned {@link QueryBuilder}.  Note that this instance will be
	 * 		used as-is, so one should not use it beyond passing it into here.
	 * @param stickyMods Modifications to be applied to the built JournalRequest.
	 * @param localMods The local (only) modifications to apply to the JReq.
	 * @return A read-only QueryBuilder for simple use.
	 */
	public static final QueryBuilder createInstance(final Scope scope, final Scope localScope,
			final JournalRequest stickyJreq, final StickyJournalRequestModifications stickyMods,
			final LocalJournalRequestModifications localMods) {
		ConfigurationException error;
		try {
			// A project error does not stop building; the local copy is still made and the error
			// is kept on the result for the caller to throw.
			applyStickyJournalRequestModifications(stickyMods, stickyJreq, localScope);
			error = null;
		}
		catch (ConfigurationException e) {
			error = e;
		}
		// The copy is taken only after the sticky changes, so the local request inherits them,
		// while local changes stay off the sticky one.
		final JournalRequest localJreq = stickyJreq.copy();
		applyLocalAttributesToJournalRequest(localMods, localJreq, scope);
		return new QueryBuilder(stickyJreq, localJreq, error);
	}


	/**
	 * <p>The JournalRequest with the sticky modifications applied.</p>
	 */
	public final CJournalRequest stickyJreq;

	
	/**
	 * The sticky request copied, with the local-only chunking, skip and unified search settings
	 * applied.
	 */
	public final JournalRequest localJreq;

	
	/**
	 * Normally <code>null</code>; set to an exception if building process encountered a
	 * recoverable error (in which case, one should throw this, typically after ensuring
	 * that any other consequential changes have been processed).
	 */
	public final ConfigurationException error;


	/**
	 * @see #createInstance(Scope, Scope, JournalRequest, StickyJournalRequestModifications,
	 * 		LocalJournalRequestModifications)
	 */
	private QueryBuilder(final CJournalRequest stickyJreq, final JournalRequest localJreq,
			final ConfigurationException error) {
		this.stickyJreq = stickyJreq;
		this.localJreq = localJreq;
		this.error = error;
	}

}
