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
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Entry.TypeName;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.JournalRequest.FilterProvider;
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

/**
 * Builds a sticky JournalRequest and a local copy of it from sticky and local modifications.
 * Instances only come from createInstance, and the fields are final once set.
 */
@Beta
public final class QueryBuilder
{
  /**
   * Special space-scoping value meaning every space, active or inactive. getProjectsSpecial
   * compares it exactly.
   */
  public static final String PROJ_WILDCARD_ALL_INCLUDING_INACTIVE = "**";

  /**
   * The type for retrieving entries bound to the sidebar.
   */
  public static final String TYPE_SIDEBARENTRY = "sidebarentry";

  /**
   * Alias for the "exactentry" request type.
   */
  public static final String TYPE_EXACTENTRY_ALIAS = "exact";

  public static final String TYPE_DOCUMENT = "document";
  public static final String TYPE_GOALS = "goals";
  public static final String TYPE_GOAL = "goal";
  public static final String TYPE_MILESTONE = "milestone";
  public static final String TYPE_EVENTS = "events";

  public static final String TYPE_MESSAGE = "message";

  public static final String TYPE_RELATED_GOALS = "relatedgoals";
  public static final String TYPE_RELATED_MILESTONES = "relatedmilestones";
  public static final String TYPE_RELATED = "related";
  public static final String TYPE_WITH_SECTIONS = "withsections";
  public static final String TYPE_EXTSEARCH_ENTRIES = "extsearchentries";

  /**
   * Enumerated type for the three single-entry-returning types: exact, single, and sidebarentry.
   */
  public static enum SingleEntryType
  {
    NORMAL,
    EXACT,
    SIDEBAR;

    /**
     * Maps a request type name to its single-entry kind. Matching is case-sensitive, and null or
     * an unknown name yields null.
     */
    public static final SingleEntryType get(String type)
    {
      if ("single".equals(type))
        return NORMAL;

      else if ("exactentry".equals(type) || TYPE_EXACTENTRY_ALIAS.equals(type))
        return EXACT;

      else if (TYPE_SIDEBARENTRY.equals(type))
        return SIDEBAR;

      else
        return null;
    }
  }

  public static final String VOLUME_BRIEF = "brief";
  public static final String VOLUME_FULL = "full";
  public static final String VOLUME_COMMENTS = "comments";
  public static final String VOLUME_FEED = "feed";

  public static final String COMMENT_VOLUME_EXPANDED = "expanded";
  public static final String COMMENT_VOLUME_COLLAPSED = "collapsed";
  public static final String COMMENT_VOLUME_HIDDEN = "hidden";

  public final CJournalRequest stickyJreq;

  public final JournalRequest localJreq;

  public final ConfigurationException error;

  /**
   * Returns the entry format class for a standard request type, or null for null or an unlisted
   * type. Null is handled by the case label, so it never throws.
   */
  public static Class<? extends EntryFormat> getEntryFormatForStandardRequestType(String queryType)
  {
    switch (queryType)
    {
    case "single":
    case "message":
      return SingleEntryFormat.class;

    case "cat":
    case "addcat":
    case "addcatpresent":
    case "remcat":
    case "remcatgone":
      return TopicEntryFormat.class;

    case "correct":
    case "history":
      return HistoryEntryFormat.class;

    case "multi":
    case "flatthread":
    case "flatsubthread":
    case "rchron":
    case "authoredby":
    case "attach":
    case "recent":
    case "collection":
    case "activethreads":
    case "discussions":
    case "addedpages":
    case "renamedpages":
    case "orphanedpages":
    case "published":
    case "unpublished":
    case "rejected":
    case "unrejected":
    case "locked":
    case "unlocked":
    case "namerefs":
    case "all":
    case "feed":
    case "tasks":
    case "milestones":
    case "goals":
    case "events":
    case "goal":
    case "milestone":
    case "withsections":
      return StackedEntryFormat.class;

    case null, default:
      return null;
    }
  }

  /**
   * Leaves the request's renderer untouched when no renderer was given.
   */
  public static final void applyRenderer(StickyJournalRequestModifications mods, JournalRequest jreq)
  {
    String renderer = mods.getRenderer();
    if (renderer != null)
    {
      jreq.setRenderer(renderer);
    }
  }

  public static final void applyVolume(StickyJournalRequestModifications mods, JournalRequest jreq)
  {
    applyVolume(jreq, mods.getVolume());
  }

  /**
   * Known volume names are matched case-insensitively and mapped to their single-character codes.
   * Any other value passes its first character through unchanged, so "Xyz" sets 'X'. An empty
   * string throws from charAt(0).
   */
  public static final void applyVolume(JournalRequest jreq, String volume)
  {
    if (volume == null)
      return;

    switch (volume.toLowerCase())
    {
    case VOLUME_BRIEF:
      jreq.setVolume('y');
      break;

    case VOLUME_FULL:
      jreq.setVolume('n');
      break;

    case VOLUME_COMMENTS:
      jreq.setVolume('c');
      break;

    case VOLUME_FEED:
      jreq.setVolume('f');
      break;

    default:
      jreq.setVolume(volume.charAt(0));
    }
  }

  /**
   * The value is trimmed first, so a blank value does nothing. Unknown names fall back to their
   * first character, so "Ext" sets 'E'.
   */
  private static final void applyCommentVolume(StickyJournalRequestModifications mods, JournalRequest jreq)
  {
    String commentvolume = StringUtils.trimToNull(mods.getCommentVolume());
    if (commentvolume != null)
    {
      switch (commentvolume.toLowerCase())
      {
      case COMMENT_VOLUME_EXPANDED:
        jreq.setCommentVolume('e');
        break;

      case COMMENT_VOLUME_COLLAPSED:
        jreq.setCommentVolume('c');
        break;

      case COMMENT_VOLUME_HIDDEN:
        jreq.setCommentVolume('h');
        break;

      default:
        jreq.setCommentVolume(commentvolume.charAt(0));
      }
    }
  }

  public static final void applyEffectiveFocusRange(StickyJournalRequestModifications mods, JournalRequest stickyJreq, Scope localScope)
  {
    applyEffectiveFocusRange(stickyJreq, localScope, getEffectiveFocusRange(mods));
  }

  /**
   * A null range leaves both the request and the current URL unchanged.
   */
  public static final void applyEffectiveFocusRange(JournalRequest jreq, Scope localScope, DateRange focusRange)
  {
    if (focusRange != null)
    {
      jreq.setFocusRange(focusRange);

      // modify the current-URL to include the given range
      TractionUrl url = localScope.getCurrentUrlGenerator().getUrl(localScope.getContext()).copy();
      focusRange.setUrlParameters(localScope.getContext(), url);
      localScope.setCurrentUrlGenerator(url.getUrlGenerator());
    }
  }

  public static final DateRange getEffectiveFocusRange(StickyJournalRequestModifications mods)
  {
    return getEffectiveFocusRange(
        mods::getFocusRangeStartDate,
        mods::getFocusRangeEndDate,
        mods::getFocusRangeSlice,
        mods::getCurrentFocusRangeFocusDate,
        mods::getFocusRange);
  }

  /**
   * Precedence: explicit start or end dates win, then a slice around the current focus date, then
   * the stored focus range. Only the winning branch's providers are called, so later ones are not
   * evaluated. Blank values count as absent.
   */
  public static final DateRange getEffectiveFocusRange(
    Supplier<String> sdateProvider,
    Supplier<String> edateProvider,
    Supplier<String> sliceProvider,
    Supplier<Date> currentFocusDateProvider,
    Supplier<DateRange> focusRangeProvider)
  {
    String sdate = StringUtils.trim(sdateProvider.get());
    String edate = StringUtils.trim(edateProvider.get());
    if (StringUtils.isNotBlank(sdate) || StringUtils.isNotBlank(edate))
    {
      // Only one of the two dates needs to be non-blank to reach this branch. The other date is
      // passed as given, trimmed, possibly blank or null.
      return new StandardDateRange(sdate, edate);
    }
    else
    {
      String slice = StringUtils.trim(sliceProvider.get());
      if (StringUtils.isNotBlank(slice))
      {
        return new StandardDateRange(currentFocusDateProvider.get(), DateRange.getRangeUnit(slice, 11));
      }
      else
      {
        return focusRangeProvider.get();
      }
    }
  }

  /**
   * A blank proj leaves the projects and the URL unchanged.
   */
  private static final void applyProjects(StickyJournalRequestModifications mods, JournalRequest jreq, Scope localScope)
  {
    String proj = mods.getProj();
    if (StringUtils.isBlank(proj))
      return;

    Context context = localScope.getContext();

    Project[] projs;

    Project[] specialProjs = getProjectsSpecial(context, proj);
    if (specialProjs != null)
    {
      projs = specialProjs;
    }
    else
    {
      // Every "::" is stripped before the value reaches the factory, so "a::b" is passed as "ab".
      // The original proj is still written to the URL below.
      projs = context.getSdkFactory().createProjects(context, proj.replaceAll("::", StringUtils.EMPTY), false);
    }

    // Only "*" may resolve to null. In that case setProjects receives null and no exception is
    // thrown.
    if (projs == null && !"*".equals(proj))
    {
      throw new ConfigurationException("Unrecognized/unsupported space-scoping '" + proj + "'.");
    }

    jreq.setProjects(projs);

    // The URL is updated only after scoping succeeded. When the exception above is thrown, the URL
    // keeps its previous proj.
    TractionUrl url = localScope.getCurrentUrlGenerator().getUrl(localScope.getContext()).copy();
    url.setProj(proj);
    localScope.setCurrentUrlGenerator(url.getUrlGenerator());
  }

  /*
   * -----------------------------------------------------------------------------------
   * Algorithm for determining the values for various PROJ space scoping parameters.
   * -----------------------------------------------------------------------------------
   * 
   * 1) First, check for one of four special case values:
   *      "**" = all spaces including inactive spaces
   *      "*x*" = all spaces that you have permission x in, active only
   *      "*xi*" = all spaces that you have permission x in, inactive only
   *      "*xe*" = all spaces that you have permission x in, both active and inactive/either
   * 
   * 2) If no special cases apply, then the PROJ value is handed to the SDK factory to create the
   *    spaces that should be included.
   * 
   * 3) As a fallback, if the PROJ value is not "*" (all active spaces; the default) and could not
   *    be processed with the results of step (1) or (2), then a ConfigurationException is thrown.
   */
  public static final Project[] getProjectsSpecial(Context context, String proj)
  {
    if (StringUtils.isBlank(proj))
    {
      return null;
    }
    else if (PROJ_WILDCARD_ALL_INCLUDING_INACTIVE.equals(proj))
    {
      // all spaces - even inactive ones
      return context.getJournal().getProjects(context).getAllProjects();
    }
    else if (proj.length() == 3 && proj.charAt(0) == '*' && proj.charAt(2) == '*')
    {
      // we have a space-permission-based project scope (e.g. all projects I am a member of, all
      // projects I can edit docs in, etc.)

      return getProjects(context, proj.charAt(1), ActiveStatusFilter.ACTIVE);
    }
    else if (proj.length() == 4 && proj.charAt(0) == '*' && proj.charAt(3) == '*')
    {
      // we have a space-permission-based project scope plus additional criteria regarding active
      // status (e.g. all projects I am a member in, whether active or inactive, all projects I can
      // edit docs in, but only if they're inactive, etc.)

      ActiveStatusFilter filter;

      // check for explicit permitted letters i, e (and allow capitals)
      switch (proj.charAt(2))
      {
      case 'i':
      case 'I':
        filter = ActiveStatusFilter.INACTIVE;
        break;

      case 'e':
      case 'E':
        filter = ActiveStatusFilter.EITHER;
        break;

      default:
        // includes a, A, and all other values
        filter = ActiveStatusFilter.ACTIVE;
      }

      // Null is returned when the letter is not a project-level permission. applyProjects then
      // treats it as a factory value, not as a special case.
      return getProjects(context, proj.charAt(1), filter);
    }
    else
    {
      return null;
    }
  }

  /**
   * Returns null unless the character names a permission that is also a project permission.
   */
  private static final Project[] getProjects(Context context, char permChar, ActiveStatusFilter statusFilter)
  {
    Permission perm = Permission.getPermission(permChar);
    if (perm != null && perm.isProjectPermission())
    {
      return context.getProjects().getProjects(perm, statusFilter);
    }
    else
    {
      return null;
    }
  }

  /**
   * The prefix-format find value takes priority. The infix search value is only tried when find
   * was null, or when it did not produce an expression.
   */
  private static final void applyPrimarySearchExpression(StickyJournalRequestModifications mods, JournalRequest jreq)
  {
    if (applyPrimarySearchExpression(mods.getFind(), jreq, SearchExpressionTextFormat.PREFIX))
      return;

    applyPrimarySearchExpression(mods.getSearch(), jreq, SearchExpressionTextFormat.INFIX);
  }

  private static final boolean applyPrimarySearchExpression(String exprText, JournalRequest jreq, SearchExpressionTextFormat format)
  {
    return applyPrimarySearchExpression(exprText, jreq, format, SearchModificationType.SET);
  }

  /**
   * Returns true when the request was changed: search was switched off by a blank expression, or
   * an expression was set. Returns false for null or an unparseable expression, leaving jreq as it
   * was.
   */
  private static final boolean applyPrimarySearchExpression(
    String exprText,
    JournalRequest jreq,
    BiFunction<CJournalRequest, String, SearchExpression> getSearchExpr,
    BiConsumer<JournalRequest, SearchExpression> setSearchExpr)
  {
    if (exprText == null)
      return false;

    exprText = exprText.trim();
    if (exprText.isEmpty())
    {
      // an explicitly empty expression turns searching off
      jreq.setSearchActive(false);
      return true;
    }

    SearchExpression expr = getSearchExpr.apply(jreq, exprText);
    if (expr == null)
    {
      // no usable expression; report it as not applied
      return false;
    }

    setSearchExpr.accept(jreq, expr);
    jreq.setSearchActive(true);
    return true;
  }

  /**
   * Order is standard modifications, then entry-type filters, then custom ones. Each can see the
   * expression left by the earlier ones.
   */
  private static final void applySearchModifications(StickyJournalRequestModifications mods, JournalRequest jreq)
  {
    Iterable<SearchModification> searchModifications = Iterables.concat(
        mods.getStandardSearchModifications(),
        getIncludeExcludeEntryTypesSearchModification(mods),
        mods.getCustomSearchModifications());

    for (SearchModification mod : searchModifications)
    {
      boolean appliedCurrent = mod.apply(jreq);
      if (appliedCurrent && !jreq.getSearchActive())
      {
        // a modification was applied while searching was still off, so turn searching on

        jreq.setSearchActive(true);
      }
    }
  }

  /**
   * Builds at most two modifications: a type exclusion and then a type inclusion. For example,
   * excluded {comment, file} gives "NOT t(comment,file)".
   */
  private static final Iterable<SearchModification> getIncludeExcludeEntryTypesSearchModification(StickyJournalRequestModifications mods)
  {
    Set<String> excludeTypeNames = TypeName.toValidTypeNames(mods.getExcludeEntryTypes());

    // Sets.union returns a view, because the set from toValidTypeNames is not modified in place.
    if (mods.skipComments() && !excludeTypeNames.contains("comment"))
      excludeTypeNames = Sets.union(excludeTypeNames, ImmutableSet.of("comment"));

    Set<String> includeTypeNames = TypeName.toValidTypeNames(mods.getIncludeEntryTypes());

    ImmutableList.Builder<SearchModification> builder = ImmutableList.builder();

    if (!excludeTypeNames.isEmpty())
    {
      builder.add(
          SearchModification.createInstance(
              SearchModificationType.ADD_CONJUNCTION_OR_SET,
              SearchExpressionTextFormat.INFIX,
              "NOT t(" + StringUtil.join(excludeTypeNames, ',') + ")"));
    }

    if (!includeTypeNames.isEmpty())
    {
      builder.add(
          SearchModification.createInstance(
              SearchModificationType.ADD_CONJUNCTION_OR_SET,
              SearchExpressionTextFormat.INFIX,
              "t(" + StringUtil.join(includeTypeNames, ',') + ")"));
    }

    return builder.build();
  }

  private static final void applyFilters(StickyJournalRequestModifications mods, JournalRequest jreq)
  {
    FilterProvider jrfp = mods.getFilterProvider();
    if (jrfp != null)
    {
      jreq.setFilters(jrfp);
    }
  }

  /**
   * Sort -1 means unset and changes nothing. Sort 101 selects a custom comparator. Any other value
   * is stored on the request and made sticky in the URL.
   */
  private static final void applySortOrder(StickyJournalRequestModifications mods, JournalRequest jreq, Scope localScope)
  {
    int sort = mods.getSort();
    if (sort == -1)
      return;

    Context context = localScope.getContext();

    if (sort == 101)
    {
      Comparator<? super Entry> comparator = mods.getCustomSortComparator();
      // When sort is 101 but there is no comparator, nothing is changed, including the URL.
      if (comparator != null)
      {
        // apply comparator

        jreq.setCustomSortOrder(comparator);

        // modify the current-URL to remove the explicit "sort=101" parameter

        TractionUrl url = localScope.getCurrentUrlGenerator().getUrl(context).copy();
        url.removeParameter("sort");
        localScope.setCurrentUrlGenerator(url.getUrlGenerator());
      }
    }
    else
    {
      jreq.setSortOrder(sort);

      // modify the current-URL to include an explicit "sort=#" parameter

      TractionUrl url = localScope.getCurrentUrlGenerator().getUrl(context).copy();
      url.setParameter("sort", String.valueOf(sort));
      url.stickParameter("sort");
      localScope.setCurrentUrlGenerator(url.getUrlGenerator());
    }
  }

  /**
   * Zero means not specified and keeps the request's existing value.
   */
  public static final void applySuggestedMaxCandidateResults(StickyJournalRequestModifications mods, JournalRequest jreq)
  {
    int suggestedMax = mods.getSuggestedMaxCandidateResults();
    if (suggestedMax != 0)
    {
      jreq.setSuggestedMaxCandidateResults(suggestedMax);
    }
  }

  /**
   * Applies the sticky modifications to <code>stickyJreq</code>, copies it and applies the local
   * modifications to the copy. A {@link ConfigurationException} raised while applying the sticky
   * modifications is kept in {@link #error} instead of being thrown.
   */
  public static final QueryBuilder createInstance(
    Scope scope,
    Scope localScope,
    JournalRequest stickyJreq,
    StickyJournalRequestModifications stickyMods,
    LocalJournalRequestModifications localMods)
  {
    ConfigurationException error;

    try
    {
      applyStickyJournalRequestModifications(
          stickyMods,
          stickyJreq,
          localScope);

      error = null;
    }
    catch (ConfigurationException e)
    {
      error = e;
    }

    // The copy is taken after the sticky modifications, so the local request inherits them, even
    // if they were only partly applied because of an error.
    JournalRequest localJreq = stickyJreq.copy();

    applyLocalAttributesToJournalRequest(
        localMods,
        localJreq,
        scope);

    return new QueryBuilder(stickyJreq, localJreq, error);
  }

  /**
   * Applies all sticky modifications to <code>stickyJreq</code>. A space-scoping error is thrown
   * only after the remaining modifications have been applied.
   */
  public static void applyStickyJournalRequestModifications(StickyJournalRequestModifications mods, JournalRequest stickyJreq, Scope localScope)
  {
    ConfigurationException error = null;

    applyRenderer(mods, stickyJreq);

    applyVolume(mods, stickyJreq);

    applyCommentVolume(mods, stickyJreq);

    applyEffectiveFocusRange(mods, stickyJreq, localScope);

    try
    {
      // A scoping error is held back so the other modifications and the URL are still applied. It
      // is rethrown at the end.
      applyProjects(mods, stickyJreq, localScope);
    }
    catch (ConfigurationException e)
    {
      error = e;
    }

    applyPrimarySearchExpression(mods, stickyJreq);

    applySearchModifications(mods, stickyJreq);

    applyFilters(mods, stickyJreq);

    applyEntryFormat(mods, stickyJreq, localScope);

    applySortOrder(mods, stickyJreq, localScope);

    applySuggestedMaxCandidateResults(mods, stickyJreq);

    stickyJreq.setUrl(localScope.getCurrentUrlGenerator().getUrl(localScope.getContext()), true);

    if (error != null)
      throw error;
  }

  /**
   * The format class needs a public no-argument constructor. Any failure is logged and the
   * request's existing format is kept.
   */
  public static void applyEntryFormat(StickyJournalRequestModifications mods, JournalRequest jreq, Scope localScope)
  {
    Class<? extends EntryFormat> entryformat = mods.getEntryFormat();
    if (entryformat != null)
    {
      try
      {
        jreq.setEntryFormat(entryformat.getConstructor().newInstance());
      }
      catch (Exception e)
      {
        Debug.logWarning(
            Debug.sdl,
            e,
            "There was a problem setting the EntryFormat class on the JournalRequest",
            localScope);
      }
    }
  }

  /**
   * Lets the chunk navigation of the scope's view adjust <code>jreq</code> and makes it the view's
   * main {@link JournalRequest}.
   *
   * @param scope
   * @param jreq
   */
  public static final void modifyJournalRequestForChunking(Scope scope, JournalRequest jreq)
  {
    modifyJournalRequestForChunking(jreq, scope.getContext().getTractionView());
  }

  /**
   * Lets the chunk navigation of <code>view</code> adjust <code>jreq</code> and makes it the view's
   * main {@link JournalRequest}.
   *
   * @param jreq
   * @param view
   */
  public static final void modifyJournalRequestForChunking(JournalRequest jreq, TractionView view)
  {
    // this ChunkNavigation object encapsulates our chunk navigation preferences

    ChunkNavigation chunkNav = view.getChunkNavigation();
    if (chunkNav != null)
    {
      chunkNav.modifyJournalRequest(jreq);
    }

    // The request becomes the view's main request even when the view has no chunk navigation.
    view.setMainJournalRequest(jreq);
  }

  /**
   * Sets the result limits of <code>jreq</code> and clears any chunk offset.
   *
   * @param jreq
   */
  public static final void modifyJournalRequestForNoChunking(JournalRequest jreq, int min, int max)
  {
    jreq.setMaxResults(max);
    jreq.setMinResults(min);
    jreq.setResultsOffset(0);
    jreq.setPreviousChunkLastResultId(null);
  }

  /**
   * Applies the 'local' attributes (chunking, result limits, entries to skip and unified search
   * context) to <code>jreq</code>.
   *
   * @param localMods
   * @param jreq
   * @param scope
   */
  public static final void applyLocalAttributesToJournalRequest(
    LocalJournalRequestModifications localMods,
    JournalRequest jreq,
    Scope scope)
  {
    if (localMods.supportsChunking(scope))
    {
      modifyJournalRequestForChunking(scope, jreq);
    }
    else
    {
      // we'll start off by applying the given results min and max to the jrequest

      modifyJournalRequestForNoChunking(
          jreq,
          localMods.getMin(scope),
          localMods.getMax(scope));

      // entries that should always be skipped in the results

      Set<TractionId> entriesToSkip = localMods.getEntriesToSkip(scope);
      jreq.setEntriesToSkip(entriesToSkip);
    }

    // The unified search context is always set, or explicitly cleared, so that a context inherited
    // through copy() does not persist.
    if (localMods.isForUnifiedSearch(scope))
    {
      jreq.setUnifiedSearchFindContext(scope.getCurrent(UnifiedSearchFindContext.class));
    }
    else
    {
      jreq.setUnifiedSearchFindContext(null);
    }
  }

  /**
   * Returns the default slice to use for a {@link JournalRequest} of the given <code>type</code>
   * when none was explicitly specified.
   *
   * @param type
   * @return The slice to use, or null if the type has no default slice.
   */
  public static final String getDefaultSliceForType(String type)
  {
    String slice;
    switch (StringUtils.defaultString(type))
    {
    case TYPE_GOAL:
    case TYPE_MILESTONE:
    case "milestones":
    case "tasks":
    case TYPE_RELATED_GOALS:
    case TYPE_RELATED_MILESTONES:
    case TYPE_RELATED:
    case TYPE_WITH_SECTIONS:
      slice = "all";
      break;
    case TYPE_EVENTS:
    default:
      slice = null;
    }
    return slice;
  }

  /**
   * Returns -1 when the type has no default sort, which is the same value that applySortOrder
   * treats as unset.
   */
  public static final int getDefaultSortForType(String type)
  {
    int sort;
    switch (StringUtils.defaultString(type))
    {
    case "tasks":
    case TYPE_GOALS:
    case "milestones":
      sort = 10;
      break;

    case TYPE_EVENTS:
      sort = 13;
      break;

    case "actfeed":
      sort = 2;
      break;

    default:
      sort = -1;
    }
    return sort;
  }

  /**
   * Builds the spec that getProjectsSpecial parses. For example, a permission letter 'm' with
   * EITHER gives "*mE*". The status letter is the first letter of the enum name.
   */
  public static final String getProjectsByPermissionSpec(Permission permission, ActiveStatusFilter statusFilter)
  {
    char activeStatusChar = statusFilter.name().charAt(0);
    return String.valueOf(new char[] { '*', permission.getChar(), activeStatusChar, '*' });
  }

  /**
   * @param error May be non-null if a problem occurred while applying the sticky modifications to
   *          the sticky journal request. In this case, <code>stickyJreq</code> and
   *          <code>localJreq</code> may be incompletely configured.
   * @see #createInstance(Scope, Scope, JournalRequest, StickyJournalRequestModifications, LocalJournalRequestModifications)
   */
  private QueryBuilder(
    CJournalRequest stickyJreq,
    JournalRequest localJreq,
    ConfigurationException error)
  {
    this.stickyJreq = stickyJreq;
    this.localJreq = localJreq;
    this.error = error;
  }

  /**
   * Shared modifications that turn chunking off and allow from 0 to Integer.MAX_VALUE results. No
   * entries are skipped, and no unified search context is set.
   */
  public static final LocalJournalRequestModifications NO_CHUNKING_MODIFICATIONS =
      new LocalJournalRequestModifications()
      {
        @Override
        public final boolean supportsChunking(Scope scope)
        {
          return false;
        }

        @Override
        public final int getMin(Scope scope)
        {
          return 0;
        }

        @Override
        public final int getMax(Scope scope)
        {
          return Integer.MAX_VALUE;
        }

        @Override
        public final Set<TractionId> getEntriesToSkip(Scope scope)
        {
          return null;
        }

        @Override
        public final boolean isForUnifiedSearch(Scope scope)
        {
          return false;
        }
      };
}
