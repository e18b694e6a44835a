/*
 * Holds the settings of one journal query and its rendering for a single request: the projects
 * searched, the focus date range, the search expression, author and entry-type filters, result
 * limits, sort order, draft preview mode, and link and image options. The constructor seeds these
 * from the Context_'s form parser, URL, cookie properties and server settings. Setters then refine
 * them, while lazy getters such as getVolume, getImageAlign, getTargetUser and getEntryFormat
 * fetch context defaults on first use. A clone shares field references with its original, and a
 * child made by createChildRequest forwards result bookkeeping up to its parent. setSearch keeps
 * the search expression, its active flag and the highlighter in step, and fixBase rebuilds the URL
 * base whenever link qualification or the URL changes.
 */
package tsi.sdk;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.SearchResultHighlighter;
import com.bralatix.sdk.util.SnippetSize;
import com.bralatix.sdk.util.StandardSearchResultHighlighter;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;
import com.tractionsoftware.commons.util.function.PredicatesUtil;

import core.traction.journal.EntryInfo;
import core.traction.journal.RequestModerationParameters;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.view.MaxImageDimensions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.admin.CookieProperties;
import tsi.admin.ServerAdmin;
import tsi.auth.LoginExceptionUtil;
import tsi.config.ConfigurationManager;
import tsi.eval.Evaluator;
import tsi.view.URLgen;
import tsi.view.URLspec;

/**
 * Implements Cloneable so that clone can use Object.clone's shallow field copy. Fields are
 * declared throughout the body, next to the accessors that use them, and field initializers run
 * before the constructor body.
 */
public class JournalRequest_ implements JournalRequest, Cloneable {

  /**
   * The request context that form parameters, URL, security checks, user and server settings are
   * all read from.
   */
  public final Context_ ctx;
  private final User_ user_;
  private DateRange focusRange_;
  /**
   * Primary project. After setProjects it is the first entry of projs_, and after setProject it is
   * the only entry.
   */
  private Project_ proj_;
  private ImmutableList<Project> projs_;
  /**
   * Resolved target user. A null value with setTargetUser_ true means there is no target, and the
   * form is not asked again.
   */
  private User_ targetUser_;
  private boolean setTargetUser_;
  /**
   * Null means no section target. It is never an empty list, because setTargetSections maps an
   * empty list to null.
   */
  private ImmutableList<Section> targetSections;
  private SearchExpression_ search_;
  /**
   * Can be true only while search_ is non-null. setSearchActive and setSearch both enforce this.
   */
  private boolean searchActive_;
  /**
   * Null means no entry-type filter. The setters turn empty collections into null, so an empty set
   * never reaches this field.
   */
  private ImmutableSet<IndexEntryType> requestedIndexEntryTypes;
  private ImmutableSet<User> requestedAuthors;
  /**
   * Set only by createChildRequest. The result setters below forward their values up through this
   * reference, recursively along a chain of children.
   */
  private JournalRequest_ parent = null;
  public static final TokenRendererSet getTokenRendererSet(CJournalRequest jrequest) {
    // The cast means that passing any other CJournalRequest implementation throws
    // ClassCastException. The set is keyed by the requested renderer, which may be null.
    JournalRequest_ jreq = (JournalRequest_) jrequest;
    return ConfigurationManager.getTokenFactory().getSet(jreq.getRenderer(), jreq);
  }

  /**
   * Moderation mode requested by the form parameters, falling back to the
   * cookie properties when the form does not specify one.
   */
  private static final ModerationMode getInitModerationMode(Context_ ctx) {
    // A null result is taken to mean the form chose no mode, so the stored cookie setting decides.
    ModerationMode fromFormParser = ModerationMode.fromDraftPreviewModeCode(ctx.formparser.isDraftPreviewMode());
    if (fromFormParser == null) {
      return getInitModerationModeFromCookieProperties(ctx);
    } else {
      return fromFormParser;
    }
  }

  /**
   * A "new_drafts" URL parameter overrides the cookie mode and is also written back to the cookie
   * store as "draftmode". Without that parameter, the mode already stored in the cookie properties
   * is used.
   */
  private static final ModerationMode getInitModerationModeFromCookieProperties(Context_ ctx) {
    CookieProperties cookieProps = ctx.getCookieProperties();

    String newModeReq = SimpleProperties.loadString(ctx.getUrl(), "new_drafts", null); //no default makes null check work
    if (StringUtils.isBlank(newModeReq)) {
      return cookieProps.getModerationMode();
    } else {
      // Converted with a false default, so a value that does not parse turns draft mode off.
      ModerationMode newMode = ModerationMode.fromDraftPreviewModeOn(NativeTypeConversion.string2boolean(newModeReq, false));
      try {
        PropStore store = cookieProps.getPropStore(ctx.getUserContext());
        SimpleProperties.saveBoolean(store, "draftmode", newMode.draftModeOn());
        // A commit result of 1 is treated as failure. The exception it raises is caught just below
        // and only logged.
        if (store.commitChanges(null) == 1) {
          throw new SettingsChangeException("Commit error.");
        }
      } catch (Exception e) {
        Debug.logWarning(Debug.sdk, e, "Unable to set draft mode to " + newMode);
      }
      // Returned whether or not persisting it succeeded, so the current request always honours the
      // URL parameter.
      return newMode;
    }
  }

  /**
   * Maps the FilterProvider author filter type to a set of users who are
   * allowed entry authors. An empty collection
   * (FilterProvider.AuthorFilterType.EVERYONE) means "do not filter"; null
   * means no author filter is given.
   */
  public static final Collection<User> getAuthorsFromAuthorFilterType(JournalRequest.FilterProvider filterProvider, Context context) {
    // Returns null when either argument is missing. setFilters then leaves the author filter
    // unchanged.
    if (filterProvider == null || context == null) {
      return null;
    }

    AuthorFilterType af = filterProvider.getAuthorFilterType();
    if (af == null) {
      return null;
    }

    // The empty set for EVERYONE differs from null: setFilters passes it to setRequestedAuthors,
    // which turns it into null, so an existing author filter is cleared rather than kept.
    switch (af) {

      case EVERYONE:
        return Collections.emptySet();

      case FOLLOWING:
        // people the user follows, plus the user's own entries
        ArrayList<User> followingUsers = new ArrayList<>();
        for (User.Following fu : context.getUser().getFollowing(context, User.FollowRelationship.SortOrder.NONE)) {
          followingUsers.add(fu.getFollowingUser());
        }
        // A visitor is not added, so a visitor who follows nobody gets an empty list, and that
        // clears the author filter.
        if (!context.getUser().isVisitor()) {
          followingUsers.add(context.getUser());
        }
        return followingUsers;

      case MINE:
        return Collections.singletonList(context.getUser());

      // Yields null when the default request has no target, which leaves the filter as it was.
      case JOURNAL_REQUEST_TARGET:
        // the default journal request's target user, if present
        return context.getDefaultJournalRequest().hasTargetUser()
                ? Collections.singletonList(context.getDefaultJournalRequest().getTargetUser()) : null;

      case CUSTOM:
        return filterProvider.getCustomAuthors();

      // Unrecognised filter types leave the author filter untouched, like a missing provider.
      default:
        return null;
    }
  }

  /**
   * Exposed with protected access for tests. It reads the form's find expression with the project
   * as scope.
   */
  @VisibleForTesting
  protected static final SearchExpression_ createInitialSearchExpression(Context_ ctx, Project proj) {
    final String find = ctx.formparser.getFindExpression();
    // Both a blank expression and the exact string "(f )" count as no search.
    if (StringUtils.isBlank(find) || "(f )".equals(find)) {
      return null;
    }
    try {
      return SearchExpression_.createInstanceFromPrefix(ctx, proj, find);
    } catch (InvalidSearchException e) {
      // An unparsable expression is logged and yields null, so the request continues without a
      // search instead of failing.
      Debug.logWarning(Debug.sdk, e, "Unable to make a valid search expression from '" + find + "'");
      return null;
    }
  }

  /**
   * Exposes this request's moderation settings as RequestModerationParameters.
   */
  private final class LocalRequestModerationParameters implements RequestModerationParameters {

    @Override
    public final boolean isDraftPreviewMode() {
      // Each method reads the outer request's current flags at call time rather than a snapshot,
      // which is why clones need their own instance.
      return JournalRequest_.this.isDraftPreviewMode();
    }

    @Override
    public final boolean isDraftPreviewMode(Project forProject, TractionId forEntry) {
      return JournalRequest_.this.isDraftPreviewMode(forProject, forEntry);
    }

    @Override
    public final boolean includeHiddenArticles() {
      return JournalRequest_.this.includeHiddenArticles();
    }

    @Override
    public final boolean includeHiddenArticles(boolean requireDraftPreviewMode) {
      return JournalRequest_.this.includeHiddenArticles(requireDraftPreviewMode);
    }

  }

  /**
   * Bounds the server's ceiling setting. For example, 80,000 becomes 50,000 and 20 becomes 100.
   */
  private static final int suggestedMaxCandidateResultMinMax(int value) {
    return minMax(value, 100, 50_000);
  }

  /**
   * Clamps value into [min, max], assuming min <= max; if max < min the result is max. For
   * example, minMax(5, 100, 50000) is 100 and minMax(70000, 100, 50000) is 50000.
   */
  private static final int minMax(int value, int min, int max) {
    return Math.min(max, Math.max(min, value));
  }

  // -----------------------------------------------------------------------

  public JournalRequest_(Context_ ctx) {
    this.ctx = ctx;
    // Assumes the context's user is a User_ implementation.
    this.user_ = (User_) ctx.getUser();

    // Left null so that getEntryFormat picks the view's default lazily.
    format_ = null;

    // Must run before the search is built, because createInitialSearchExpression uses getProject.
    // It may also send a no-access redirect through checkProject.
    setProjects(ctx.getProjectsForJournalRequest(ctx.urlspec));
    DateRange focusRange = ctx.formparser.getFocusRange();
    // With no explicit range, the context URL is replaced by a copy whose end date is the user's
    // default slice. The range is then built from that same new URL's start date and the slice.
    if (focusRange.isDefaultRangeUnit()) {
      // no explicit range: use the user's default slice as the end date
      String edate = ctx.getUser().getUserPreferences(ctx).getDefaultSlice();
      TractionUrl mod = ctx.getUrl().copy();
      mod.setEdate(edate);
      ctx.setUrl(mod);
      focusRange = new StandardDateRange(ctx.getUrl().getSdate(), edate);
    }
    this.setFocusRange(focusRange);

    // Set before setSearchActive(true), because setSearchActive forces false when search_ is null.
    // The request is therefore active only if an expression parsed.
    this.setSearch(createInitialSearchExpression(ctx, this.getProject()));
    this.setSearchActive(true);

    // -1 means default values
    setMinResults(-1);
    setMaxResults(-1);
    // Goes through the clamp in setSuggestedMaxCandidateResults, so the stored value always lies
    // between 100 and the bounded ceiling.
    setSuggestedMaxCandidateResults(ctx.getServer().getSettings().getSuggestedMaxCandidateResultsDefault());

    // Sort order comes from the URL's "sort" parameter, or 0 when it is absent.
    setSortOrder(SimpleProperties.loadInt(ctx.urlspec, "sort", 0));

    // Volume and commentvolume look up their system defaults as needed
    this.volume_ = 0;

    // Assigned directly rather than through setFullyQualifyLinks, so the URL base is not rebuilt
    // at construction.
    this.fullyQualifyLinks_ = ctx.req.getFqUrls();
    // Resolving the mode may write the draft setting to the cookie store as a side effect. The
    // result is mirrored into the context.
    isDraftPreviewMode_ = getInitModerationMode(ctx).draftModeOn();
    ctx.setDraftPreviewMode(isDraftPreviewMode_);
    // Takes effect only through includeHiddenArticles, which by default also requires draft
    // preview mode.
    includeHiddenArticles_ = SimpleProperties.loadBoolean(ctx.getUrl(), "include_hidden");
  }

  @Override
  public final Context getContext() {
    return ctx;
  }
  // -----------------------------------------------------------------------

  @Override
  protected Object clone() throws CloneNotSupportedException {
    // The shallow copy shares references. The immutable lists and sets are shared, skipEntries (a
    // HashSet) is shared until setEntriesToSkip replaces it, and parent is copied, so a copy of a
    // child still forwards to the same parent.
    JournalRequest_ c = (JournalRequest_) super.clone();
    // These settings should always be reset to the defaults in clones.
    c.hadMoreResults_ = false;
    // The inner moderation object is bound to the original outer instance. Clearing it lets
    // getRequestModerationParameters build one that reads the clone's own flags.
    c.moderationParams = null;
    return c;
  }

  @Override
  public final JournalRequest copy() {
    // Object.clone throws this only when a class is not Cloneable, so it is escalated to an Error
    // rather than declared.
    try {
      return (JournalRequest) clone();
    } catch (CloneNotSupportedException e) {
      Debug.logSevere(e, "Failed to clone this JournalRequest_ ("
              + "this could represent a compilation, VM bug, or some other unexpected condition)");
      throw new Error("JournalRequest_ must be able to be cloned. "
              + "There seems to be something wrong with this JVM.");
    }
  }

  // -----------------------------------------------------------------------

  /**
   * Create a duplicate that keeps a reference to its parent (ie, this
   * JournalRequest_).  This will hookup last results information between the
   * parent and child in a uni-directional way.
   */
  @Override
  public final JournalRequest_ createChildRequest() {
    try {
      JournalRequest_ child = (JournalRequest_) clone();
      // Links the child to this request, so results recorded on the child through
      // setHadMoreResults, setLastResultId and similar setters also land here. The child's
      // hadMoreResults_ starts false because clone resets it.
      child.parent = this;
      return child;
    } catch (CloneNotSupportedException e) {
      Debug.logSevere(e, "Failed to clone this JournalRequest_ ("
              + "this could represent a compilation, VM bug, or some other unexpected condition)");
      throw new Error("JournalRequest_ must be able to be cloned. "
              + "There seems to be something wrong with this JVM.");
    }
  }

  /**
   * This will return a tied duplicate that keeps a reference to its parent if one
   * has not yet been instantiated, otherwise the current instance.
   */
  public final JournalRequest_ getOrCreateChildRequest() {
    // A request that already has a parent is returned as is, so repeated calls on a child do not
    // nest further children.
    return (parent == null ? createChildRequest() : this);
  }

  public final int projectId() {
    // Returns -1 when there is no primary project.
    return (proj_ != null ? proj_.getId() : -1);
  }

  public final Project_ project() {
    return proj_;
  }

  public final User_ user() {
    return user_;
  }

  public final Evaluator evaluator() {
    // Null unless a search expression exists and is active, so callers cannot evaluate an inactive
    // search.
    return (search_ != null && getSearchActive()) ? search_.evaluator() : null;
  }

  // --
  @Override
  public DateRange getFocusRange() {
    return focusRange_;
  }

  @Override
  public void setFocusRange(DateRange focus) {
    this.focusRange_ = focus;
  }

  // --
  @Override
  public final Project getProject() {
    return proj_;
  }

  @Override
  public final Project getOnlyProject() {
    // Null when projs_ holds other than exactly one project, even if a primary project is set.
    return (CollectionsUtil.size(projs_) == 1 ? proj_ : null);
  }

  @Override
  public final Project[] getProjects() {
    // A new array is built on each call, so callers may change it without affecting projs_.
    if (projs_ == null) {
      return new Project[0];
    }
    return projs_.toArray(new Project[projs_.size()]);
  }

  @Override
  public final boolean includesProject(Project entryProject) {
    if (entryProject == null) {
      return false;
    }
    // projs_ is filled by the constructor's setProjects call, so it is not null here.
    return projs_.contains(entryProject);
  }

  public final Set<Project_> getProjectsAsSet() {
    if (projs_ == null) {
      return Set.of();
    }
    // Casts each project to the Project_ implementation.
    return projs_.stream().map((Project project) -> (Project_) project).collect(Collectors.toSet());
  }

  @Override
  public final boolean includesAllProjects() {
    // Computed once and cached. setProjects clears the cache when it keeps more than one project.
    // For example, with access {A, B}, projs_ [A, B, C] gives true and [A, C] gives false.
    if (allProjects_ == null) {
      List<Project> allAccess = Arrays.asList(ctx.getProjects().getAccess());
      if (projs_.containsAll(allAccess)) {
        allProjects_ = Boolean.TRUE;
      } else {
        allProjects_ = Boolean.FALSE;
      }
    }
    return allProjects_;
  }

  // --
  @Override
  public final boolean getIncludeGlobalScope() {
    return includeGlobal_;
  }

  @Override
  public void setIncludeGlobalScope(boolean includeGlobal) {
    this.includeGlobal_ = includeGlobal;
  }

  // --
  @Override
  public final void setProject(Project project) {
    // Invalid or inaccessible projects are treated like null and fall back to the default journal
    // request's project.
    if (project != null && !isEligibleForSetProject(project)) {
      project = null;
    }
    if (project != null) {
      proj_ = (Project_) project;
    } else {
      proj_ = (Project_) ctx.getDefaultJournalRequest().getProject();
    }

    // With no project at all, setProjects(null) selects every accessible project instead.
    if (proj_ == null) {
      setProjects(null);
      return;
    }

    projs_ = ImmutableList.of(proj_);
    // A single explicit project never counts as all projects, even when it is the only one the
    // user can access.
    allProjects_ = Boolean.FALSE;
    checkProject();
  }
  // --

  @Override
  public final void setProjects(Project[] projects) {
    // ArrayUtils.getLength returns 0 for a null array, so null and empty input both select every
    // accessible project.
    if (ArrayUtils.getLength(projects) == 0) {
      // no projects given: use all accessible projects
      projs_ = ImmutableList.copyOf(ctx.getProjects().getAccess());
      allProjects_ = Boolean.TRUE;
    } else {
      // The LinkedHashSet keeps the given order and drops duplicates. For example, [B, null, A, B]
      // leaves [B, A], and B becomes the primary project.
      Set<Project> useProjects = new LinkedHashSet<>();
      Arrays.stream(projects)
              .filter(Objects::nonNull)
              .filter(this::isEligibleForSetProject)
              .forEach(useProjects::add);
      if (useProjects.isEmpty()) {
        // none eligible: fall back to all accessible projects
        setProjects(null);
        return;
      }
      projs_ = ImmutableList.copyOf(useProjects);

      if (projs_.size() > 1) {
        // unknown; computed lazily by includesAllProjects()
        allProjects_ = null;
      } else {
        allProjects_ = Boolean.FALSE;
      }
    }
    // Empty only when the user can access no project. proj_ then becomes null and checkProject may
    // redirect.
    if (projs_.isEmpty()) {
      proj_ = null;
    } else {
      // the first project is the primary one
      proj_ = (Project_) projs_.getFirst();
    }
    checkProject();
  }

  /**
   * @return the target user named by the form parameters (looked up once),
   * or the one set explicitly; null if none resolves to a user.
   */
  @Override
  public final User getTargetUser() {
    // The flag is set before the lookup, so a lookup that finds nobody is not retried. When
    // several users match, only the first is kept.
    if (!setTargetUser_) {
      setTargetUser_ = true;
      String targetUserIdSpec = ctx.formparser.getTargetUser(ctx);
      User[] users = ctx.getSdkFactory().createUsersFromIdsOrNames(targetUserIdSpec);
      if (users.length > 0) {
        targetUser_ = (User_) users[0];
      }
    }
    return targetUser_;
  }

  @Override
  public final void setTargetUser(User user) {
    // An invalid or null user still marks the target as set, so the form's target is never
    // consulted afterwards.
    this.setTargetUser_ = true;
    if (user == null || !user.isValid()) {
      targetUser_ = null;
      return;
    }
    targetUser_ = (User_) user;
  }

  @Override
  public final boolean hasTargetUser() {
    return getTargetUser() != null;
  }

  // --
  @Override
  public final boolean hasTargetSections() {
    return this.targetSections != null;
  }

  @Override
  public final List<Section> getTargetSections() {
    // Returns a fresh immutable copy, or null when no sections are targeted.
    if (targetSections == null) {
      return null;
    }
    return ImmutableList.copyOf(targetSections);
  }

  @Override
  public final void setTargetSections(List<Section> sections) {
    // A null or empty list removes the section target.
    if (CollectionsUtil.isNullOrEmpty(sections)) {
      this.targetSections = null;
      return;
    }
    this.targetSections = ImmutableList.copyOf(sections);

    // a single section supplies the volume unless the form requested one
    if (sections.size() == 1 && ctx.formparser.getVolume() == 0) {
      // The volume comes from the section only when exactly one section is given and the form's
      // volume is 0.
      this.setVolume(sections.getFirst().getVolume());
    }
  }

  // --
  /**
   * Will not ever change filters if the provider does not have them set.
   */
  @Override
  public final void setFilters(JournalRequest.FilterProvider filterProvider) {

    // A null result leaves the author filter alone, while an empty result clears it.
    Collection<User> authors = getAuthorsFromAuthorFilterType(filterProvider, ctx);
    if (authors != null) {
      setRequestedAuthors(authors);
    }

    // A null result keeps the type filter, while an empty collection clears it through
    // setRequestedIndexEntryTypeNames.
    Collection<String> entryTypes = getEntryTypesFromFilterProvider(filterProvider);
    if (entryTypes != null) {
      setRequestedIndexEntryTypeNames(entryTypes);
    }
  }

  private final Collection<String> getEntryTypesFromFilterProvider(FilterProvider filterProvider) {
    if (filterProvider == null) {
      return null;
    }
    return filterProvider.getEntryTypes();
  }

  // --
  @Override
  public Set<String> getRequestedIndexEntryTypeNames() {
    if (requestedIndexEntryTypes == null) {
      return null;
    }
    // Derives the names from the stored types each call, or returns null when there is no type
    // filter.
    return ImmutableSet.copyOf(requestedIndexEntryTypes.stream().map(ConfiguredElement::getName).iterator());
  }

  @Override
  public final Set<IndexEntryType> getRequestedIndexEntryTypes() {
    return requestedIndexEntryTypes;
  }

  @Override
  public final boolean hasIndexEntryTypeFilter() {
    return requestedIndexEntryTypes != null;
  }

  @Override
  public final void setRequestedIndexEntryTypeNames(Collection<String> entryTypeNames) {
    // Names are resolved to types by the server configuration's factory. A null or empty
    // collection clears the filter.
    if (CollectionsUtil.isNullOrEmpty(entryTypeNames)) {
      setRequestedIndexEntryTypes(null);
      return;
    }
    setRequestedIndexEntryTypes(
            ServerConfiguration.getInstance()
                    .getIndexEntryTypeFactory()
                    .getIndexEntryTypes(entryTypeNames));
  }

  @Override
  public final void setRequestedIndexEntryTypes(Collection<IndexEntryType> entryTypes) {
    if (CollectionsUtil.isNullOrEmpty(entryTypes)) {
      requestedIndexEntryTypes = null;
    } else {
      requestedIndexEntryTypes = ImmutableSet.copyOf(entryTypes);
    }
  }

  // --
  @Override
  public final Set<User> getRequestedAuthors() {
    if (requestedAuthors == null) {
      return null;
    }
    return ImmutableSet.copyOf(requestedAuthors);
  }

  @Override
  public boolean hasAuthorFilter() {
    return requestedAuthors != null;
  }

  @Override
  public final void setRequestedAuthors(Collection<User> authors) {
    // Null and invalid users are dropped. If none remain, the field becomes null, so a list of
    // only invalid users removes the author filter rather than matching nobody.
    if (CollectionsUtil.isNullOrEmpty(authors)) {
      requestedAuthors = null;
      return;
    }
    requestedAuthors = ImmutableSet.copyOf(
            authors.stream()
                    .filter(Objects::nonNull)
                    .filter(User::isValid)
                    .iterator());
    if (requestedAuthors.isEmpty()) {
      requestedAuthors = null;
    }
  }

  public final Set<User_> getRequestedAuthorsImpl() {
    if (requestedAuthors == null) {
      return null;
    }
    // Returns the same authors cast to the User_ implementation, or null when there is no author
    // filter.
    ImmutableSet.Builder<User_> ret = ImmutableSet.builder();
    requestedAuthors.forEach((User user) -> ret.add((User_) user));
    return ret.build();
  }

  public final void setRequestedAuthorIds(Collection<Integer> authorIds) {
    // Null clears the filter. An empty collection also clears it, because setRequestedAuthors
    // turns the empty set into null, and ids that yield invalid users are dropped there.
    if (authorIds == null) {
      setRequestedAuthors(null);
      return;
    }
    Set<User> authors = new LinkedHashSet<>();
    for (int id : authorIds) {
      authors.add(ctx.getSdkFactory().createUser(id));
    }
    setRequestedAuthors(authors);
  }

  private final boolean isEligibleForSetProject(Project project) {
    // A project qualifies when it is valid and the user is a server admin or has access to it.
    if (!project.isValid()) {
      return false;
    } else if (!ctx.security().checkServerAdminQ() && !ctx.security().checkAccessQ(project)) {
      return false;
    }
    return true;
  }

  // --
  private final void checkProject() {
    // Applies only when the context does not allow a missing project and no primary project was
    // found. Self-induced visitor or super requests and server admins are not redirected.
    if (!ctx.noProjectOK && proj_ == null) {
      // no accessible project: redirect to the no-access page
      if (!ctx.isSelfInducedVisitorOrSuperRequest() && !ctx.getSecurityManager().checkServerAdminQ()) {
        try {
          LoginExceptionUtil.noAccessPermissionsInActiveProjectsException(null).sendRedirect(ctx.req, ctx.res);
          return;
        } catch (IOException e) {
          // A redirect that fails to send ends the view through ViewCompleteException.
          throw new ViewCompleteException();
        }
      }
    }
  }

  @Override
  public final boolean getSearchActive() {
    return searchActive_;
  }

  @Override
  public final void setSearchActive(boolean active) {
    // A request with no expression can never be active, whatever is asked.
    if (search_ == null) {
      searchActive_ = false;
    } else {
      searchActive_ = active;
    }
  }

  @Override
  public final SearchExpression getSearch() {
    return search_;
  }

  @Override
  public final void setSearch(SearchExpression newSearch) {
    // The cast requires the SearchExpression_ implementation. Setting null also deactivates the
    // search.
    search_ = (SearchExpression_) newSearch;
    if (search_ == null) {
      searchActive_ = false;
    }
    // A highlighter is rebuilt only when one already exists; otherwise getSearchHighlighter builds
    // it lazily with the current terms.
    if (searchHighlighter_ != null) {
      if (search_ == null) {
        searchHighlighter_ = null;
      } else {
        // keep the highlighter's settings with the new terms
        searchHighlighter_ = searchHighlighter_.createWithNewTerms(
                search_.getExpandedSearchTerms());
      }
    }
  }

  // --

  @Override
  public final void addConjunctionOrSetSearch(SearchExpression newSearch) {
    combineOrSetSearch((SearchExpression_) newSearch, SearchExpression_::getCombinationAsConjunction);
  }

  @Override
  public final void addDisjunctionOrSetSearch(SearchExpression newSearch) {
    combineOrSetSearch((SearchExpression_) newSearch, SearchExpression_::getCombinationAsDisjunction);
  }

  private final void combineOrSetSearch(SearchExpression_ newSearch,
          BinaryOperator<SearchExpression_> combiner) {

    // With no active search, the new one simply replaces it, and null replaces it too. setSearch
    // does not turn searchActive_ on, so an inactive request stays inactive.
    if (!searchActive_ || search_ == null) {
      // nothing active to combine with
      setSearch(newSearch);
      return;
    } else if (newSearch == null) {
      // keep the active search unchanged
      return;
    }
    // The combiner may return the current expression unchanged. setSearch runs only when the
    // combiner returns a different object, so the highlighter is not rebuilt needlessly.
    newSearch = combiner.apply(search_, newSearch);
    if (search_ != newSearch) {
      setSearch(newSearch);
    }
  }
  // --
  private SearchResultHighlighter searchHighlighter_ = null;
  /**
   * Null means the personal preference snippet size applies.
   */
  private SnippetSize useSnippetSize;

  @Override
  public final SnippetSize getDefaultSnippetSize() {
    if (useSnippetSize == null) {
      return ctx.getPersonal().getPreferences().getSnippetSize();
    }
    return useSnippetSize;
  }

  @Override
  public final boolean hasDefaultSnippetSize() {
    if (useSnippetSize == null) {
      return false;
    }
    return true;
  }

  @Override
  public final void setDefaultSnippetSize(SnippetSize snippetSize) {
    useSnippetSize = snippetSize;
    // Drops the cached highlighter so that the next getSearchHighlighter call uses the new size.
    if (searchHighlighter_ != null) {
      searchHighlighter_ = null;
    }
  }

  @Override
  public SearchResultHighlighter getSearchHighlighter() {
    // Built on first use. Its terms are null when no search is active.
    if (searchHighlighter_ == null) {
      if (useSnippetSize == null) {
        searchHighlighter_ = StandardSearchResultHighlighter.createDefaultInstance(ctx,
                getSearchResultHighlighterTerms());
      } else {
        searchHighlighter_ = StandardSearchResultHighlighter.createDefaultInstance(
                getSearchResultHighlighterTerms(), useSnippetSize);
      }
    }
    return searchHighlighter_;
  }

  /**
   * @return the expanded search terms of the active search for the
   * highlighter to use, or null if no search is active.
   */
  public final List<String> getSearchResultHighlighterTerms() {
    if (search_ != null && searchActive_) {
      return search_.getExpandedSearchTerms();
    }
    return null;
  }

  @Override
  public void setSearchHighlighter(SearchResultHighlighter highlighter) {
    this.searchHighlighter_ = highlighter;
  }
  // --
  private char volume_;
  /**
   * Like volume_, 0 means not yet chosen, and the context's comment volume code is fetched on
   * demand.
   */
  private char commentvolume_;

  @Override
  public final char getVolume() {
    // 0 acts as "unset", so setVolume(0) makes the next call read the context's volume code again.
    if (volume_ == 0) {
      volume_ = ctx.getVolumeCode();
    }
    return volume_;
  }

  @Override
  public final void setVolume(char volume) {
    this.volume_ = volume;
  }

  // --
  @Override
  public int getMinResults() {
    return minresults_;
  }

  @Override
  public void setMinResults(int minResults) {
    this.minresults_ = minResults;
  }

  @Override
  public final int getMaxResults() {
    return maxresults_;
  }

  @Override
  public final void setMaxResults(int maxResults) {
    this.maxresults_ = maxResults;
  }

  // --
  private int maxSuggestedCandidates;

  @Override
  public final int getSuggestedMaxCandidateResults() {
    return maxSuggestedCandidates;
  }

  @Override
  public final void setSuggestedMaxCandidateResults(int maxSuggestedCandidates) {
    // Every value stored here passes through the clamp below.
    this.maxSuggestedCandidates = getUseSuggestedMaxCandidateResultValue(maxSuggestedCandidates);
  }

  private final int getUseSuggestedMaxCandidateResultValue(int requestedValue) {
    // A negative request takes the server default. The ceiling itself is clamped to [100, 50,000],
    // then the request is clamped to [100, ceiling]. For example, 200,000 with a ceiling of 10,000
    // gives 10,000, and 10 gives 100.
    if (requestedValue < 0) {
      requestedValue = ctx.getServer().getSettings().getSuggestedMaxCandidateResultsDefault();
    }
    int ceiling = suggestedMaxCandidateResultMinMax(
            ctx.getServer().getSettings().getSuggestedMaxCandidateResultsCeiling());
    return minMax(requestedValue, 100, ceiling);
  }
  // --
  private int maxresults_ = -1;
  private int minresults_ = -1;
  private int offset_ = 0;

  @Override
  public int getResultsOffset() {
    return offset_;
  }

  @Override
  public void setResultsOffset(int offset) {
    // Negative offsets are stored as 0.
    offset_ = Math.max(offset, 0);
  }

  // --
  private EntryFormat format_;

  /**
   * Will never be null.
   */
  @Override
  public final EntryFormat getEntryFormat() {
    // Built on first use, and never null afterwards.
    if (format_ == null) {
      format_ = getDefaultEntryFormat();
    }
    return format_;
  }

  /**
   * Will never return a null value.
   */
  private final EntryFormat getDefaultEntryFormat() {
    EntryFormat entryFormat = ctx.getTractionView().getEntryFormat();
    // fall back to a new default EntryFormat
    return (EntryFormat) ObjectsUtil.defaultIfNull(entryFormat, EntryFormat::new);
  }

  @Override
  public final void setEntryFormat(EntryFormat format) {
    // null restores the default format
    format_ = (EntryFormat) ObjectsUtil.defaultIfNull(format, this::getDefaultEntryFormat);
  }

  // --
  private String renderer_ = null;

  @Override
  public String getRenderer() {
    // Null means no renderer was requested. getRequestedOrSkinRenderer then falls back to the
    // skin's renderer.
    return renderer_;
  }

  @Override
  public final TokenRendererSet getRendererSet() {
    return getTokenRendererSet(this);
  }

  public final String getRequestedOrSkinRenderer() {
    return (renderer_ == null ? getSkinRenderer() : renderer_);
  }

  public final String getSkinRenderer() {
    return ctx.getViewAssembly().getSkin().getRenderer();
  }

  @Override
  public void setRenderer(String renderer) {
    // Logs the change, printing "[none]" for a null renderer.
    Debug.render.println("Changing requested JournalRequest_ renderer from ",
            ObjectUtils.defaultIfNull(renderer_, "[none]"),
            " to ",
            ObjectUtils.defaultIfNull(renderer, "[none]"));
    renderer_ = renderer;
  }
  // --
  private boolean hadMoreResults_ = false;

  @Override
  public final void setHadMoreResults(boolean hadMoreResults) {
    // Recorded here and then on each ancestor in turn.
    hadMoreResults_ = hadMoreResults;
    if (parent != null) {
      parent.setHadMoreResults(hadMoreResults);
    }
  }

  @Override
  public final boolean hadMoreResults() {
    return hadMoreResults_;
  }
  // --
  private String lastResultId_ = null;
  private String previousLastResultId = null;

  /**
   * @param id The id of the last result in the retrieval; it is passed on to
   * the parent request, if any.
   */
  @Override
  public final void setLastResultId(String id) {
    // Also forwarded up the parent chain, so the parent sees the last id a child retrieved.
    lastResultId_ = id;
    if (parent != null) {
      parent.setLastResultId(id);
    }
  }

  @Override
  public final void setPreviousChunkLastResultId(String previousLastResultId) {
    this.previousLastResultId = previousLastResultId;
    if (parent != null) {
      parent.setPreviousChunkLastResultId(previousLastResultId);
    }
  }

  public final String getPreviousChunkLastResultId() {
    return previousLastResultId;
  }

  @Override
  public final String getLastResultId() {
    return lastResultId_;
  }
  // --
  private boolean hadPermissionsConflict_ = false;

  public final void setHadPermissionsConflict(boolean hadPermissionsConflict) {
    // Forwarded up to the parent chain like the other result flags.
    hadPermissionsConflict_ = hadPermissionsConflict;
    if (parent != null) {
      parent.setHadPermissionsConflict(hadPermissionsConflict);
    }
  }

  @Override
  public final boolean hadPermissionsConflict() {
    return hadPermissionsConflict_;
  }
  // --

  @Override
  public final User getUser() {
    return user_;
  }
  // --
  private final MaxImageDimensions imageMaxSize = MaxImageDimensions.getInstance(this);

  @Override
  public final Dimensions<Integer> getMaximumImageDimensions() {
    return imageMaxSize.get();
  }

  @Override
  public final void setMaximumImageDimensions(Dimensions<Integer> maxDimensions) {
    imageMaxSize.set(maxDimensions);
  }

  // --
  private String imagealign_ = null;
  private boolean setImageAlign_ = false;

  @Override
  public final String getImageAlign() {
    // Read once from the view assembly's "imagealign" property. It stays null when there is no
    // view assembly. A later setImageAlign(null) keeps it null without a new lookup.
    if (!setImageAlign_) {
      setImageAlign_ = true;
      ViewAssembly va = ctx.getViewAssembly();
      if (va != null) {
        Configuration c = va.getConfiguration();
        imagealign_ = c.getProperty("imagealign");
      }
    }
    return imagealign_;
  }

  @Override
  public final void setImageAlign(String align) {
    setImageAlign_ = true;
    this.imagealign_ = align;
  }
  // --
  private Boolean allProjects_ = null;
  private boolean includeGlobal_ = false;

  // --
  private boolean fullyQualifyLinks_;

  @Override
  public final boolean getFullyQualifyLinks() {
    return fullyQualifyLinks_;
  }

  @Override
  public final void setFullyQualifyLinks(boolean fullyQualify) {
    // Acts only on a change. It clears the cached base so that fixBase recomputes it under the new
    // flag.
    if (fullyQualifyLinks_ != fullyQualify) {
      fullyQualifyLinks_ = fullyQualify;
      fqbase_ = null;
      fixBase();
    }
  }

  // --
  private TractionUrl_ url_ = null;

  @Override
  public final CTractionUrl getUrl() {
    // Returns a read-only view of this request's own URL copy.
    return tractionUrl().toReadOnly();
  }

  @Override
  public final void setUrl(CTractionUrl url) {
    setUrl(url, false);
  }

  @Override
  public final void setUrl(CTractionUrl url, boolean setsFullyQualify) {
    // The cast requires the TractionUrl_ implementation. When setsFullyQualify is true and the
    // URL's flag equals the current one, setFullyQualifyLinks does nothing, so the new URL keeps
    // its own base.
    this.url_ = (TractionUrl_) url;
    // When the URL dictates a different qualification, fqbase_ is cleared and the base is
    // rebuilt under the new flag.
    if (setsFullyQualify) {
      setFullyQualifyLinks(url.getFullyQualified());
    } else {
      fixBase();
    }
  }

  private final TractionUrl_ tractionUrl() {
    if (url_ == null) {
      // Made on first use. Later edits such as fixBase go to this copy, not to the context's URL
      // object.
      url_ = (TractionUrl_) ctx.getUrl().copy();
    }
    return url_;
  }

  public final URLspec getUrlspec() {
    return tractionUrl().getUrlspec();
  }

  public final URLgen getUrlgen() {
    return tractionUrl().getUrlgen();
  }
  // --

  @Override
  public final char getCommentVolume() {
    // Resolved lazily from the context when 0, mirroring getVolume.
    if (commentvolume_ == 0) {
      commentvolume_ = ctx.getCommentVolumeCode();
    }
    return commentvolume_;
  }

  @Override
  public void setCommentVolume(char commentvolume) {
    this.commentvolume_ = commentvolume;
  }

  // --
  private boolean showImages_ = true;
  private boolean showMedia_ = true;
  private boolean showLinks_ = true;
  private boolean forEmail_ = false;

  @Override
  public boolean getShowImages() {
    return showImages_;
  }

  @Override
  public boolean getShowMedia() {
    return this.showMedia_;
  }

  @Override
  public void setShowImages(boolean show) {
    this.showImages_ = show;
  }

  @Override
  public void setShowMedia(boolean show) {
    this.showMedia_ = show;
  }
  // --

  @Override
  public boolean getShowLinks() {
    return this.showLinks_;
  }

  @Override
  public void setShowLinks(boolean showLinks) {
    this.showLinks_ = showLinks;
  }
  // --
  private String linkTarget_ = null;

  public final void setLinkTarget(String linkTarget) {
    this.linkTarget_ = linkTarget;
  }

  @Override
  public final String getLinkTarget() {
    return linkTarget_;
  }
  // --
  private int sortOrder_ = 0;
  /**
   * When set, it is used with the sort order 101, which setCustomSortOrder assigns.
   */
  private Comparator<? super Entry> customComparator = null;
  private Predicate<? super Entry> customFilter;

  @Override
  public final int getSortOrder() {
    return sortOrder_;
  }

  @Override
  public final void setSortOrder(int sortOrder) {
    sortOrder_ = sortOrder;
    // Choosing a plain sort order discards any custom comparator.
    if (customComparator != null) {
      customComparator = null;
    }
  }

  @Override
  public final void setCustomSortOrder(Comparator<? super Entry> customComparator) {
    this.customComparator = customComparator;
    if (this.customComparator != null) {
      // A null comparator leaves sortOrder_ unchanged.
      sortOrder_ = 101;
    }
  }

  @Override
  public final void setCustomFilter(Predicate<? super Entry> newCustomFilter) {
    // Replaces any existing filter, and null removes it, unlike the combining methods below.
    customFilter = newCustomFilter;
  }

  @Override
  public final Comparator<? super Entry> getCustomSortOrder() {
    return customComparator;
  }

  @Override
  public final Predicate<? super Entry> getCustomFilter() {
    return customFilter;
  }

  @Override
  public final boolean matchesSearch(Entry entry) {
    // Without an active search, every entry matches.
    if (searchActive_ && search_ != null) {
      return search_.test(entry);
    }
    return true;
  }

  @Override
  public final boolean matchesCustomFilter(Entry entry) {
    if (customFilter == null) {
      return true;
    }
    return customFilter.test(entry);
  }

  @Override
  public final void addConjunctionOrSetCustomFilter(Predicate<? super Entry> newCustomFilter) {
    // Null is ignored, leaving the current filter as it is.
    if (newCustomFilter == null) {
      return;
    }
    if (customFilter == null) {
      customFilter = newCustomFilter;
      return;
    }
    // Both filters must pass. The disjunction variant below accepts an entry when either passes.
    customFilter = PredicatesUtil.and(customFilter, newCustomFilter);
  }

  @Override
  public final void addDisjunctionOrSetCustomFilter(Predicate<? super Entry> newCustomFilter) {
    if (newCustomFilter == null) {
      return;
    }
    if (customFilter == null) {
      customFilter = newCustomFilter;
      return;
    }
    customFilter = PredicatesUtil.or(customFilter, newCustomFilter);
  }

  // --
  private boolean includeInactiveThreadRoots_ = false;
  /**
   * Set in the constructor from form parameters or cookie properties, and mirrored into the
   * context there.
   */
  private boolean isDraftPreviewMode_;
  private boolean includeHiddenArticles_;

  @Override
  public boolean includeInactiveThreadRoots() {
    return includeInactiveThreadRoots_;
  }

  @Override
  public void setIncludeInactiveThreadRoots(boolean include) {
    includeInactiveThreadRoots_ = include;
  }

  @Override
  public void setDraftPreviewMode(boolean isDraftPreviewMode) {
    this.isDraftPreviewMode_ = isDraftPreviewMode;
  }

  @Override
  public void setIncludeHiddenArticles(boolean includeHiddenArticles) {
    this.includeHiddenArticles_ = includeHiddenArticles;
  }

  @Override
  public boolean includeHiddenArticles() {
    return includeHiddenArticles(true);
  }

  @Override
  public boolean includeHiddenArticles(boolean requireDraftPreviewMode) {

    // With requireDraftPreviewMode true and draft mode off, the result is false even when
    // include_hidden was given.
    if (!requireDraftPreviewMode || isDraftPreviewMode_) {
      // explicitly requested
      if (includeHiddenArticles_) {
        return true;
      }

      // or requested by the active search
      Evaluator eval = evaluator();
      if (eval != null && eval.includesHiddenArticles()) {
        return true;
      }
    }

    return false;
  }

  @Override
  public boolean isDraftPreviewMode() {
    return isDraftPreviewMode_;
  }

  @Override
  public final boolean isDraftPreviewMode(Project forProject, TractionId forEntry) {
    // An entry takes precedence over a project. With neither, the plain request flag is used.
    if (forEntry != null) {
      return isDraftPreviewModeForEntry(forEntry);
    } else if (forProject != null) {
      return isDraftPreviewModeForProject(forProject);
    }
    return isDraftPreviewMode();
  }

  public final boolean isDraftPreviewModeForEntry(TractionId forEntry) {
    // All three must hold: draft mode is on, the entry's project has draft publishing enabled, and
    // the user may read that entry's draft.
    return isDraftPreviewMode_
            && forEntry.getProject().isDraftPublishEnabled()
            && ctx.getSecurityManager().checkReadDraftQ(forEntry);
  }

  public final boolean isDraftPreviewModeForProject(Project forProject) {
    // Same test as for an entry, but the user must be able to read drafts in the whole project.
    return isDraftPreviewMode_
            && forProject.isDraftPublishEnabled()
            && ctx.getSecurityManager().checkReadDraftsQ(forProject);
  }
  // --
  private Set<TractionId> skipEntries;
  private ListContext listContext;
  private UnifiedSearchFindContext<?> findContext;

  @Override
  public void setEntriesToSkip(Set<TractionId> skipEntries) {
    // A new set is made on every call, even for null input, so getEntriesToSkip returns null only
    // before the first call. Ids are stored after TractionId::removeItem.
    this.skipEntries = new HashSet<>();
    if (CollectionsUtil.isNullOrEmpty(skipEntries)) {
      return;
    }
    skipEntries.stream()
            .map(TractionId::removeItem)
            .forEach(this.skipEntries::add);
  }


  @Override
  public final ListContext getList() {
    return listContext;
  }

  @Override
  public final void setList(ListContext listContext) {
    this.listContext = listContext;
  }

  @Override
  public final UnifiedSearchFindContext<?> getUnifiedSearchContext() {
    return findContext;
  }

  @Override
  public final <T> UnifiedSearchFindContext<T> getUnifiedSearchContext(Class<T> type) {
    if (findContext == null) {
      return null;
    }
    // Returns null when no context is set or when it cannot produce results of the requested type.
    if (!findContext.canProduceResults(type)) {
      return null;
    }
    // the context has confirmed it can produce results of this type
    return (UnifiedSearchFindContext<T>) findContext;
  }

  @Override
  public final <T> boolean hasActiveUnifiedSearch(Class<T> type) {
    if (findContext == null) {
      return false;
    }
    return findContext.canProduceResults(type);
  }

  @Override
  public final void setUnifiedSearchFindContext(UnifiedSearchFindContext<?> searchContext) {
    this.findContext = searchContext;
  }

  public Set<TractionId> getEntriesToSkip() {
    return skipEntries;
  }

  private boolean entriesWithSectionsSearch = false;

  public boolean isEntriesWithSectionsSearch() {
    return entriesWithSectionsSearch;
  }

  /**
   * @return Previous value of entriesWithSectionsSearch.
   */
  public boolean setEntriesWithSectionsSearch(boolean entriesWithSectionsSearch) {
    // Returns the old value so that callers can restore it after a temporary change.
    boolean ret = this.entriesWithSectionsSearch;
    this.entriesWithSectionsSearch = entriesWithSectionsSearch;
    return ret;
  }
  private RequestModerationParameters moderationParams;

  public final RequestModerationParameters getRequestModerationParameters() {
    // Created on first use for this instance. clone clears it so that each copy gets its own.
    if (moderationParams == null) {
      moderationParams = new LocalRequestModerationParameters();
    }
    return moderationParams;
  }

  public final boolean getForEmail() {
    return forEmail_;
  }

  public final void setForEmail(boolean forEmail) {
    this.forEmail_ = forEmail;
  }
  // --
  private String fqbase_ = null;

  public final String getFqBase() {
    if (fqbase_ == null) {
      // Empty when links are not fully qualified, which makes the base just "/traction". The value
      // is cached until setFullyQualifyLinks clears it.
      fqbase_ = (fullyQualifyLinks_ ? ServerAdmin.getServerDataInterpreter().getServerBaseURL() : "");
    }
    return fqbase_;
  }

  private final void fixBase() {
    // Writes the base onto this request's URL copy, creating the copy if needed.
    tractionUrl().setBase(getFqBase() + "/traction");
  }
  // --

  @Override
  public final String toString() {
    // Combines the default object identity, the context's user and the query summary.
    return super.toString() + ":" + ctx.user() + ":" + toBasicQueryInfoString();
  }

  /**
   * Captures the primary query params of this JournalRequest as a one line
   * string, without the other properties.
   */
  public final String toBasicQueryInfoString() {
    // Reads fields directly, so a target user still unresolved from the form is not shown.
    // Produces output such as "JournalRequest params:{<range>, spaces=A,B, authors=X}". The search
    // appears only while it is active.
    StringBuilder ret = new StringBuilder();
    ret.append("JournalRequest params:{");
    ret.append(focusRange_);
    if (projs_ != null) {
      ret.append(", spaces=");
      ret.append(StringUtil.join(projs_, ','));
    }
    if (requestedIndexEntryTypes != null) {
      ret.append(", types=");
      ret.append(StringUtil.join(requestedIndexEntryTypes, ','));
    }
    if (requestedAuthors != null) {
      ret.append(", authors=");
      ret.append(StringUtil.join(requestedAuthors, ','));
    }
    if (targetUser_ != null) {
      ret.append(", target user=");
      ret.append(targetUser_);
    }
    if (search_ != null && searchActive_) {
      ret.append(", search=");
      ret.append(search_.getInfixExpression());
    }
    ret.append("}");
    return ret.toString();
  }
  // --

  public final boolean isVisible(EntryInfo<?, ?, ?, ?, ?, ?, ?> e) {
    // Checks visibility with PermissionsTestModerationMode.PERMISSION, passing this request as
    // context.
    return ctx.checkEntryVisibleToUser(e,
            this,
            PermissionsTestModerationMode.PERMISSION)
            .isAllowed();
  }

  public final boolean isVisibleInMode(EntryInfo<?, ?, ?, ?, ?, ?, ?> e) {
    // Differs from isVisible only in passing PermissionsTestModerationMode.REQUESTED_MODE.
    return ctx.checkEntryVisibleToUser(e,
            this,
            PermissionsTestModerationMode.REQUESTED_MODE)
            .isAllowed();
  }

}
