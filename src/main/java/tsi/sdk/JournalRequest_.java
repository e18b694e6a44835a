/*
 * Holds every parameter of one journal query for a request context: the projects, date range,
 * target user and sections, author and entry-type filters, search expression and highlighter,
 * result limits and offset, sort and filter, and rendering and link options. The constructor seeds
 * these from the Context_'s form parser, URL, cookie properties, user preferences and server
 * settings, and setters later override them. Several values are resolved lazily on first read and
 * then cached, among them the volumes, entry format, image alignment, URL copy, base URL,
 * highlighter and moderation view. Child requests are clones that keep a parent link, and the
 * result-state setters pass each value up that parent chain.
 */
package tsi.sdk;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;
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
import com.bralatix.sdk.view.SectionList;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;
import com.tractionsoftware.commons.util.function.PredicatesUtil;
import com.tractionsoftware.commons.util.function.SuppliersUtil;

import core.traction.journal.EntryInfo;
import core.traction.journal.RequestModerationParameters;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.view.MaxImageDimensions;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Predicate;
import java.util.function.Supplier;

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
 * This class contains all the parameters needed to query a journal
 */
public class JournalRequest_ implements JournalRequest, Cloneable {
    /**
     * Shared with every clone and child, since clone copies field values by reference.
     */
    public final Context_ ctx;

    /**
     * Casts the interface value to this class, so another implementation fails with
     * ClassCastException, and asks the configured token factory for the set keyed by the requested
     * renderer name, which is null when none was set.
     */
    public static final TokenRendererSet getTokenRendererSet(CJournalRequest cjr) {
        final JournalRequest_ jreq = (JournalRequest_)cjr;
        return ConfigurationManager.getTokenFactory().getSet(jreq.getRenderer(), jreq);
    }
    
    /**
     * The form parser takes precedence; a null mode from its draft-preview code means the form
     * gave no answer, and only then are the cookie properties consulted.
     */
    private static final ModerationMode getInitModerationMode(Context_ ctx) {
        final ModerationMode fromFormParser = ModerationMode.fromDraftPreviewModeCode(ctx.formparser.isDraftPreviewMode());
        if (fromFormParser == null) {
            return getInitModerationModeFromCookieProperties(ctx);
        }
        return fromFormParser;
    }
    
    /**
     * Without a new_drafts parameter this just reads the stored mode. With one, the value is
     * parsed (anything unparseable counts as false), saved as "draftmode" in the user's property
     * store and committed. Any failure is logged rather than thrown, so the newly requested mode
     * is returned whether or not it was saved.
     */
    private static final ModerationMode getInitModerationModeFromCookieProperties(Context_ ctx) {
        final CookieProperties cookieProps = ctx.getCookieProperties();
        
        // If new_drafts=... is given, the caller is requesting to set the draft configuration, 
        // instead of querying the configuration itself.
        final String newModeReq = SimpleProperties.loadString(ctx.getUrl(), "new_drafts", null);
        if (StringUtils.isBlank(newModeReq)) {
            return cookieProps.getModerationMode();
        }
        
        final ModerationMode newMode = ModerationMode.fromDraftPreviewModeOn(NativeTypeConversion.string2boolean(newModeReq, false));
        try {
            final PropStore store = cookieProps.getPropStore(ctx.getUserContext());
            SimpleProperties.saveBoolean(store, "draftmode", newMode.draftModeOn());
            // A commit result of 1 is raised as an exception so the shared catch block logs it the
            // same way as other errors.
            if (store.commitChanges(null) == 1) {
                throw new SettingsChangeException("Commit error.");
            }
        }
        catch (Exception e) {
            Debug.logWarning(Debug.sdk, e, "Unable to set draft mode to "+newMode);
        }
        return newMode;
    }
        
    
    /**
     * A null result means "leave the current author filter alone", and callers must keep that
     * distinct from the empty set returned for EVERYONE, which setRequestedAuthors turns into no
     * filter at all. A null provider, null context or null filter type also yields null.
     */
    public static final Set<? extends User> getAuthorsFromAuthorFilterType(FilterProvider filterProvider, Context context) {
        if (filterProvider != null && context != null) {
            AuthorFilterType af = filterProvider.getAuthorFilterType();
            if (af == null) {
                return null;
            }
            
            switch (af) {
                // No filter on authors
                case EVERYONE:
                    return ImmutableSet.of();
                    
                // Only following and me
                case FOLLOWING: {
                    // Get all the explicitly following user
                    LinkedHashSet<User> followingUsers = new LinkedHashSet<User>();
                    // Followed users come back unsorted; the LinkedHashSet keeps their order and
                    // drops duplicates, so adding the current user when they already follow
                    // themselves changes nothing.
                    for (User.Following fu : context.getUser().getFollowing(context, User.FollowRelationship.SortOrder.NONE)) {
                        followingUsers.add(fu.getFollowingUser());
                    }
                    
                    // Add myself
                    if (!context.getUser().isVisitor()) {
                        followingUsers.add(context.getUser());
                    }
                    
                    return followingUsers;
                }
                
                // Only me (excluding following)
                case MINE:
                    // Contains just the current user, including when that user is a visitor.
                    return ImmutableSet.of(context.getUser());
                    
                // Use the target user on the original journal request
                case JOURNAL_REQUEST_TARGET:
                    // Reads the context's default journal request, not this one; when it has no
                    // target user, the result is null and the existing filter is kept.
                    return (context.getDefaultJournalRequest().hasTargetUser()) ? ImmutableSet.of(context.getDefaultJournalRequest().getTargetUser()) : null;
                
                case CUSTOM:
                    // Whatever the provider returns is used as is, and a null here also leaves the
                    // filter unchanged.
                    return filterProvider.getCustomAuthors();
                    
                default:
                    return null;
            }
        }
        
        return null;
    }
    
    /*
     * Returns an expression of search terms defined by the f="search query"
     * URL parameter. If the parameter is empty, we return NULL;
     */
    @VisibleForTesting
    protected static final SearchExpression_ createInitialSearchExpression(Context_ ctx, Project proj) {
        final String find = ctx.formparser.getFindExpression();
        
        // The literal "(f )" is handled the same as a blank expression, so neither produces a
        // search.
        if (StringUtils.isBlank(find) || "(f )".equals(find)) {
            return null;
        }
        else {
            try {
                // The expression is parsed in prefix form against the given project; an invalid
                // expression is logged and dropped, so the request proceeds with no search instead
                // of failing.
                return SearchExpression_.createInstanceFromPrefix(ctx, proj, find);
            } 
            // if the search is invalid, just ignore it
            catch (InvalidSearchException e) {
                Debug.logWarning(Debug.sdk, e, "Unable to make a valid search expression from '"+find+"'");
                return null;
            }
        }
    }
    
    /**
     * Each method forwards to the enclosing request at call time, so this object reflects later
     * flag changes rather than a snapshot. Being an inner class, it is bound to the request that
     * created it, which is why clone clears the cached instance.
     */
    private final class LocalRequestModerationParameters implements RequestModerationParameters {

        @Override
        public final boolean isDraftPreviewMode() {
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
    
    // 100 ≤ value ≤ 50,000
    private static final int suggestedMaxCandidateResultMinMax(final int value) {
        return minMax(value, 100, 50_000);
    }
    
    /**
     * Clamps value into [min, max]: minMax(30, 100, 500) gives 100 and minMax(700, 100, 500) gives
     * 500. When min exceeds max the result is max, e.g. minMax(70, 100, 50) gives 50.
     */
    private static final int minMax(final int value, final int min, final int max) {
        return Math.min(max, Math.max(min, value));
    }
    
    ////// Data
    
    private DateRange focusRange_;
    /**
     * Non-null after construction, since setProjectsImpl rejects null; its first project serves as
     * the request's main project.
     */
    private RequestedProjects projs;
    /**
     * Starts as a lookup of the form's target-user parameter; setTargetUser replaces it with a
     * fixed value or a null supplier.
     */
    private Supplier<User_> targetUser;
    private SectionList targetSections;
    
    private int maxresults_ = -1;
    private int minresults_ = -1;
    private int offset_ = 0;
    /**
     * A zero char means not yet resolved; getVolume fills it from the context on first read.
     */
    private char volume_;
    /**
     * Same zero-means-unresolved rule as volume_, resolved by getCommentVolume.
     */
    private char commentvolume_;
    private boolean includeGlobal_;
    private SearchExpression_ search;
    /**
     * Built lazily by getSearchHighlighter; setSearch rebuilds or drops it and
     * setDefaultSnippetSize drops it.
     */
    private SearchResultHighlighter searchHighlighter_ = null;
    private SnippetSize useSnippetSize;
    /**
     * Kept false whenever search is null by both setSearch and setSearchActive.
     */
    private boolean searchActive;
    private EntryFormat format_;
    /**
     * Null means no renderer was requested; getRequestedOrSkinRenderer then falls back to the
     * skin's renderer.
     */
    private String renderer_ = null;

    /**
     * Propagated up to parent requests and reset to false on clone.
     */
    private boolean hadMoreResults_ = false;
    /**
     * Propagated up to parents like hadMoreResults_, but unlike it, kept by clone.
     */
    private boolean hadPermissionsConflict_ = false;
 
    // id of the last result returned, propagated up to parent requests
    private String lastResultId_ = null;
    
    /**
     * Propagated up to parent requests by setPreviousChunkLastResultId.
     */
    private String previousLastResultId = null;
    
    private String imagealign_ = null;
    /**
     * Records that imagealign_ has been resolved, so a null alignment is cached instead of being
     * looked up again.
     */
    private boolean setImageAlign_ = false;
    /**
     * Initially taken from the servlet request; changing it invalidates fqbase_ and rebases the
     * URL.
     */
    private boolean fullyQualifyLinks_;
    
    private boolean showImages_ = true;
    private boolean showMedia_ = true;
    private boolean showLinks_ = true;
    
    private boolean forEmail_ = false;
    
    private String linkTarget_ = null;

    /**
     * Starts from the "sort" URL parameter; set to 101 while a custom comparator is installed.
     */
    private int sortOrder_ = 0;
    
    /**
     * Cleared whenever setSortOrder is called, so a numeric sort order always replaces a custom
     * one.
     */
    private Comparator<? super Entry> customComparator = null;
    
    private Predicate<? super Entry> customFilter;
    
    private boolean includeInactiveThreadRoots_ = false;
    private boolean isDraftPreviewMode_;
    private boolean includeHiddenArticles_;
    
    /**
     * Null means no entry-type filter; the only setter maps empty input to null, so this is either
     * null or a non-empty set.
     */
    private ImmutableSet<IndexEntryType> requestedIndexEntryTypes;
    /**
     * Null means no author filter; otherwise a non-empty set of non-null valid users, as
     * setRequestedAuthors enforces.
     */
    private ImmutableSet<User> requestedAuthors;

    // JournalRequest hierarchy
    private JournalRequest_ parent = null;
    
    /**
     * Null until setEntriesToSkip runs; after that a non-null set of item-free ids.
     */
    private Set<TractionId> skipEntries;

    // Indicates that the view is the root entry of a sections query
    private boolean entriesWithSectionsSearch = false;
    
    /**
     * Created lazily and cleared on clone.
     */
    private RequestModerationParameters moderationParams;
    
    // cached fully qualified base URL
    private String fqbase_ = null;
    /**
     * This request's own copy of the URL, made lazily from the context's URL.
     */
    private TractionUrl_ url_ = null;
    
    private ListContext listContext;
      
    private UnifiedSearchFindContext<?> findContext;
    
    /**
     * Always within 100 to 50,000, since its only assignment goes through
     * getUseSuggestedMaxCandidateResultValue.
     */
    private int maxSuggestedCandidates;
    
    ////// Constructors

    JournalRequest_(Context_ ctx, RequestedProjects projs) {
        this.ctx = ctx;
        format_ = null;
        setProjectsImpl(projs);
        
        // the target user is resolved lazily from the request parameters
        targetUser = this::defaultGetTargetUser;
        
        // life is easier if everything has a daterange, but we might want to override it
        final DateRange focusRange = ctx.formparser.getFocusRange();
        if (focusRange.isDefaultRangeUnit()) {
            // The user's default slice supplies the end date when the form gave only a default
            // range unit.
            final String edate = ctx.getUser().getUserPreferences(ctx).getDefaultSlice();
            
            // some date ranges expect there to be a ENDDATE URL parameter,
            // so make sure one is set or they'll default to the default slice
            final TractionUrl mod = ctx.getUrl().copy();
            // The modified copy replaces the context's URL, so later reads of the context URL see
            // the end date too.
            mod.setEdate(edate);
            ctx.setUrl(mod);
            
            // The range is built from the context URL's start date and the slice end date.
            setFocusRange(new StandardDateRange(ctx.getUrl().getSdate(), edate));
            
        } else {
            setFocusRange(focusRange);
        }
        
        setSearch(createInitialSearchExpression(ctx, getProject()));
        setSearchActive(true);
        setMinResults(-1);
        setMaxResults(-1);
        // Goes through the setter, so even the server default is clamped to the allowed range.
        setSuggestedMaxCandidateResults(ctx.getServer().getSettings().getSuggestedMaxCandidateResultsDefault());
        
        setSortOrder(SimpleProperties.loadInt(ctx.urlspec, "sort", 0));
        // Left at zero so getVolume resolves it lazily from the context.
        volume_ = 0;
            
        fullyQualifyLinks_ = ctx.req.getFqUrls();
   
        // The resolved mode is also pushed into the context so the two agree from the start.
        isDraftPreviewMode_ = getInitModerationMode(ctx).draftModeOn();
        ctx.setDraftPreviewMode(isDraftPreviewMode_);
        // This URL flag only counts in draft preview mode when includeHiddenArticles is called
        // with its default requirement.
        includeHiddenArticles_ = SimpleProperties.loadBoolean(ctx.getUrl(), "include_hidden");
    }

    ////// Public methods and overrides the various journal request interfaces
    
    @Override
    public final Context getContext() {
        return ctx;
    }
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // A shallow copy: projects, search, focus range, filters, the skip set and the URL object
        // are shared with the original by reference.
        final JournalRequest_ c = (JournalRequest_) super.clone();
        
        // these aren't inherited
        c.hadMoreResults_ = false;
        c.moderationParams = null; // can differ by context's journalRequest
        return c;
    }
    
    @Override
    public final JournalRequest copy() {
        try {
            return (JournalRequest)this.clone();
        } catch (CloneNotSupportedException e) {
            Debug.logSevere(e, "Failed to clone this JournalRequest_ (this could represent a compilation, VM bug, or some other unexpected condition)");
            throw new Error("JournalRequest_ must be able to be cloned. There seems to be something wrong with this JVM.");
        }
    }
    
    /**
     * The child starts with hadMoreResults_ false and this request as parent, so its result-state
     * setters also update this request.
     */
    @Override
    public final JournalRequest_ createChildRequest() {
        try {
            final JournalRequest_ child = (JournalRequest_) this.clone();
            child.parent = this;
            return child;
        } 
        catch (CloneNotSupportedException e) {
            Debug.logSevere(e, "Failed to clone this JournalRequest_ (this could represent a compilation, VM bug, or some other unexpected condition)");
            throw new Error("JournalRequest_ must be able to be cloned. There seems to be something wrong with this JVM.");
        }
    }

    /**
     * A request that already has a parent is returned itself instead of nesting one level deeper;
     * only a top-level request gets a new child.
     */
    public final JournalRequest_ getOrCreateChildRequest() {
        if (parent == null) {
            return createChildRequest();
        }
        
        return this;
    }

    public final int projectId() {
        return projs.getFirstId();
    }
    
    public final Project_ project() {
        return projs.getFirst();
    }
    
    /**
     * Null when there is no search or it is inactive; includeHiddenArticles relies on this to skip
     * the evaluator check.
     */
    public final Evaluator evaluator() {
        return ((search == null) || !getSearchActive())  ? null : search.evaluator();
    }

    @Override
    public DateRange getFocusRange() {
        return focusRange_;
    }

    @Override
    public void setFocusRange(DateRange focus) {
        focusRange_ = focus;
    }

    @Override
    public final Project getProject() {
        return projs.getFirst();
    }

    @Override
    public final Project getOnlyProject() {
        return projs.getOnly();
    }

    @Override
    public final SequencedSet<? extends Project> getProjects() {
        // Returns a fresh empty set when projs is null rather than failing.
        if (projs == null) {
            return new LinkedHashSet<>();
        }
        else {
            return projs.get();
        }
    }

    @Override
    public final boolean includesProject(Project entryProject) {
        // Null entry project is never included.
        if (entryProject == null) {
            return false;
        }
        return projs.contains(entryProject);
    }

    @Override
    public final boolean includesAllProjects() {
        return projs.includesAllActiveAccessible();
    }

    @Override
    public final boolean getIncludeGlobalScope() {
        return includeGlobal_;
    }

    @Override
    public void setIncludeGlobalScope(boolean includeGlobal) {
        this.includeGlobal_ = includeGlobal;
    }

    @Override
    public final void setProject(Project project) {
        // Cast to Project_, then routed through setProjectsImpl, so the required-project check
        // runs again.
        setProjectsImpl(RequestedProjects.createInstanceForSingleProject(ctx, (Project_)project));
    }

    @Override
    public final void setProjects(Collection<? extends Project> projects) {
        setProjectsImpl(RequestedProjects.createInstanceForMultipleProjects(ctx, projects));
    }

    /**
     * The supplier runs on every call; the default one re-parses the form parameter each time
     * instead of caching the user.
     */
    @Override
    public final User getTargetUser() {
        return targetUser.get();
    }

    @Override
    public final void setTargetUser(User user) {
        // A null or invalid user installs a null supplier, so hasTargetUser turns false and the
        // form parameter is no longer consulted.
        if ((user != null) && user.isValid()) {
            targetUser = Suppliers.ofInstance((User_)user);
        } else {
            targetUser = SuppliersUtil.nullValueSupplier();
        }
    }

    @Override
    public final boolean hasTargetUser() {
        return getTargetUser() != null;
    }

    @Override
    public final boolean hasTargetSections() {
        return this.targetSections != null;
    }

    @Override
    public final SectionList getTargetSections() {
        return this.targetSections;
    }

    @Override
    public final void setTargetSections(SectionList targetSections) {
        // An empty list is stored as null, so hasTargetSections is false for both null and empty
        // input.
        if ((targetSections == null) || targetSections.isEmpty()) {
            this.targetSections = null;
        }
        else {
            this.targetSections = targetSections;
            
            // If there is only one section and we don't have a volume yet, default to
            // the one in the section
            final List<? extends Section> sections = targetSections.get();
            // Only the form parser's volume is checked, not volume_, so an earlier setVolume call
            // is still overwritten by the single section's volume when the form gave none.
            if ((sections.size() == 1) && (ctx.formparser.getVolume() == '\0')) {
                setVolume(sections.getFirst().getVolume());
            }
        }
    }

    /**
     * A null author set or null type list leaves the previous filter as it was, while an empty
     * author set (from EVERYONE) clears it through setRequestedAuthors.
     */
    @Override
    public final void setFilters(FilterProvider filterProvider) {
        // Resolve the authors
        // Note that we don't write over the author array if NULL is returned
        final Set<? extends User> authors = getAuthorsFromAuthorFilterType(filterProvider, ctx);
        if (authors != null) {
            setRequestedAuthors(authors);
        }
        
        // Resolve the entry types
        final Collection<String> entryTypes = getEntryTypesFromFilterProvider(filterProvider);
        if (entryTypes != null) {
            setRequestedIndexEntryTypeNames(entryTypes);
        }
    }

    @Override
    public Set<String> getRequestedIndexEntryTypeNames() {
        if (this.requestedIndexEntryTypes == null) {
            return null;
        }
        // Builds a new immutable set of configured names on every call.
        return ImmutableSet.copyOf(this.requestedIndexEntryTypes.stream().map(ConfiguredElement::getName).iterator());
    }

    @Override
    public final Set<IndexEntryType> getRequestedIndexEntryTypes() {
        return this.requestedIndexEntryTypes;
    }
    
    @Override
	public final boolean hasIndexEntryTypeFilter() {
		return requestedIndexEntryTypes != null;
	}
       
	@Override
    public final void setRequestedIndexEntryTypeNames(Collection<String> entryTypeNames) {
        // Null or empty names clear the filter; otherwise the names are resolved through the
        // server's index entry type factory, and an empty resolution also ends up as null in the
        // setter.
        if (CollectionsUtil.isNullOrEmpty(entryTypeNames)) {
            setRequestedIndexEntryTypes(null);
            return;
        }
        
        setRequestedIndexEntryTypes(ServerConfiguration.getInstance().getIndexEntryTypeFactory().getIndexEntryTypes(entryTypeNames));
    }
    
    @Override
    public final void setRequestedIndexEntryTypes(Collection<IndexEntryType> entryTypes) {
        if (CollectionsUtil.isNullOrEmpty(entryTypes)) {
            this.requestedIndexEntryTypes = null;
        } else {
            this.requestedIndexEntryTypes = ImmutableSet.copyOf(entryTypes);
        }
    }

    @Override
    public final Set<User> getRequestedAuthors() {
        if (requestedAuthors == null) {
            return null;
        }
        // Returns an immutable set, so callers cannot change the stored filter through it.
        return ImmutableSet.copyOf(requestedAuthors);
    }
    
    @Override
	public boolean hasAuthorFilter() {
		return requestedAuthors != null;
	}

    @Override
    public final void setRequestedAuthors(Collection<? extends User> authors) {
        // Null or empty input clears the filter.
        if (CollectionsUtil.isNullOrEmpty(authors)) {
            this.requestedAuthors = null;
            return;
        }
       
        // Nulls and invalid users are dropped; if none remain, the filter is cleared rather than
        // set to an empty set, e.g. [null, invalidUser] gives null.
        final Iterator<? extends User> iter = authors.stream().
                    filter(Objects::nonNull).
                    filter(User::isValid).
                    iterator();
        if (iter.hasNext()) {
            this.requestedAuthors = ImmutableSet.copyOf(iter);
        } else {
            this.requestedAuthors = null;
        }
    }
    
    /**
     * Each stored user is cast to User_, so this relies on every author being that implementation.
     */
    public final Set<User_> getRequestedAuthorsImpl() {
        if (requestedAuthors == null) {
            return null;
        }
        
        final ImmutableSet.Builder<User_> ret = ImmutableSet.builder();
        requestedAuthors.forEach(u -> ret.add((User_)u));
        return ret.build();
    }
    
    public final void setRequestedAuthorIds(Collection<Integer> authorIds) {
        // Null clears the filter; each id is turned into a user by the SDK factory, and invalid
        // ones are then filtered out by setRequestedAuthors.
        if (authorIds == null) {
            setRequestedAuthors(null);
            return;
        }
        
        final Set<User> authors = new LinkedHashSet<User>();
        for (int id : authorIds){
            authors.add(ctx.getSdkFactory().createUser(id));
        }
        setRequestedAuthors(authors);
    }

    @Override
    public final boolean getSearchActive() {
        return searchActive;
    }

    @Override
    public final void setSearchActive(boolean active) {
        // Activation is refused while there is no search, keeping searchActive false whenever
        // search is null.
        if (search == null) {
            searchActive = false;
        } else {
            searchActive = active;
        }
    }

    @Override
    public final SearchExpression getSearch() {
        return search;
    }

    @Override
    public final void setSearch(SearchExpression newSearch) {
        // Cast to the implementation class, so other SearchExpression implementations fail here.
        this.search = (SearchExpression_)newSearch;
        
        // a missing search can't be active
        if (search == null) {
            searchActive = false;
        }

        // changing the search can change the default highlighter terms as well (only if
        // there's already one set)
        if (searchHighlighter_ != null) {
            if (search == null) {
                searchHighlighter_ = null;
            } else {
                searchHighlighter_ = searchHighlighter_.createWithNewTerms(search.getExpandedSearchTerms());
            }
        }
    }
    
    @Override
    public final void addConjunctionOrSetSearch(SearchExpression newSearch) {
        combineOrSetSearch((SearchExpression_)newSearch, SearchExpression_::getCombinationAsConjunction);
    }
    
    @Override
    public final void addDisjunctionOrSetSearch(SearchExpression newSearch) {
        combineOrSetSearch((SearchExpression_)newSearch, SearchExpression_::getCombinationAsDisjunction);
    }

    /**
     * With an active search, the combiner merges old and new; a null new search keeps the current
     * one, and when the combiner returns the current instance, setSearch is skipped so the
     * highlighter is not rebuilt. Otherwise the new search simply replaces the old one, where null
     * clears it and a replacement made while inactive stays inactive.
     */
    private final void combineOrSetSearch(SearchExpression_ newSearch, BinaryOperator<SearchExpression_> combiner) {
        if (searchActive && (search != null)) {
            if (newSearch == null) {
                return;
            }
            
            newSearch = combiner.apply(search, newSearch);
            if (search != newSearch) {
                setSearch(newSearch);
            }
        }
        else {
            setSearch(newSearch);
        }
    }

    @Override
    public final SnippetSize getDefaultSnippetSize() {
        if (useSnippetSize == null) {
            // With no request-specific size, the user's personal preference applies.
            return ctx.getPersonal().getPreferences().getSnippetSize();
        }
        else {
            return useSnippetSize;
        }
    }

    @Override
    public final boolean hasDefaultSnippetSize(){
        if (useSnippetSize == null) {
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    public final void setDefaultSnippetSize(SnippetSize resultSize) {
        this.useSnippetSize = resultSize;
        
        // Dropping the highlighter makes the next getSearchHighlighter build one with the new
        // size.
        if (searchHighlighter_ != null) {
            searchHighlighter_ = null;
        }
    }
    
    /**
     * Built on first use: with no snippet size set, the context-based default instance is used;
     * otherwise the given size. Its terms are empty when the search is missing or inactive.
     */
    @Override
    public SearchResultHighlighter getSearchHighlighter() {
        if (searchHighlighter_ == null) {
            if (useSnippetSize == null) {
                searchHighlighter_ = StandardSearchResultHighlighter.createDefaultInstance(ctx, getSearchResultHighlighterTerms());
            } else {
                searchHighlighter_ = StandardSearchResultHighlighter.createDefaultInstance(getSearchResultHighlighterTerms(), useSnippetSize);                
            }
        }
        return searchHighlighter_;
    }
    
    public final List<String> getSearchResultHighlighterTerms() {
        if ((search == null) || !searchActive) {
            return ImmutableList.of(); 
        } else {
            return search.getExpandedSearchTerms();
        }
    }

    @Override
    public void setSearchHighlighter(SearchResultHighlighter highlighter) {
        this.searchHighlighter_ = highlighter;
    }

    @Override
    public final char getVolume() {
        // A zero char means unresolved, so the context's volume code is fetched once and cached;
        // setVolume with zero makes the next read resolve it again.
        if (volume_ == 0) {
            volume_ = ctx.getVolumeCode();
        }
        return volume_;
    }


    @Override
    public final void setVolume(char mode) {
        volume_ = mode;
    }

    @Override
    public int getMinResults() {
        return minresults_;
    }

    @Override
    public void setMinResults(int minResults) {
        minresults_ = minResults;
    }

    @Override
    public final int getMaxResults() {
        return maxresults_;
    }

    @Override
    public final void setMaxResults(int maxResults) {
        maxresults_ = maxResults;
    }

    @Override
    public final int getSuggestedMaxCandidateResults() {
        return maxSuggestedCandidates;
    }
    
    @Override
    public final void setSuggestedMaxCandidateResults(int maxSuggestedCandidates) {
        // The value is normalized before storing, so reads always return the clamped result.
        this.maxSuggestedCandidates = getUseSuggestedMaxCandidateResultValue(maxSuggestedCandidates);
    }
    
    /**
     * Worked cases with a 500 default: requested -1 uses 500; requested 60 becomes 100; a ceiling
     * setting of 80,000 is first clamped to 50,000; requested 70,000 with a ceiling setting of
     * 20,000 becomes 20,000. The ceiling is never below 100, so the result stays within 100 to
     * 50,000.
     */
    private final int getUseSuggestedMaxCandidateResultValue(final int requestedValue) {
        // negative values fall back to the server default
        final int defaultWhenNegative =  (requestedValue >= 0) ? requestedValue : ctx.getServer().getSettings().getSuggestedMaxCandidateResultsDefault();
        
        // clamp the configured ceiling, then keep the value between 100 and that ceiling
        final int ceiling = suggestedMaxCandidateResultMinMax(ctx.getServer().getSettings().getSuggestedMaxCandidateResultsCeiling());
        return minMax(defaultWhenNegative, 100, ceiling);
    }
    
    @Override
    public int getResultsOffset() {
        return offset_;
    }

    @Override
    public void setResultsOffset(int offset) {
        // Negative offsets become 0, e.g. -5 is stored as 0.
        offset_ = Math.max(offset, 0); // underflow check
    }

    @Override
    public final EntryFormat getEntryFormat() {
        // Resolved on first read from the current view's entry format, or a new default format
        // when the view has none.
        if (format_ == null) {
            format_ = getDefaultEntryFormat();
        }
        return format_;
    }
    
    private final EntryFormat getDefaultEntryFormat() {
        return ObjectsUtil.defaultIfNull(ctx.getTractionView().getEntryFormat(), EntryFormat::new);
    }

    @Override
    public final void setEntryFormat(EntryFormat format) {
        // Null resets to the default right away, unlike the lazy getter.
        format_ = ObjectsUtil.defaultIfNull(format, this::getDefaultEntryFormat);
    }

    @Override
    public String getRenderer() {
        return renderer_;
    }

    @Override
    public final TokenRendererSet getRendererSet() {
        return getTokenRendererSet(this);
    }
    
    /**
     * Falls back to the skin's renderer only when no renderer was requested; getRenderer returns
     * null in that case.
     */
    public final String getRequestedOrSkinRenderer() {
        if (renderer_ == null) {
            return getSkinRenderer();
        }
        
        return renderer_;
    }
    
    public final String getSkinRenderer() {
        return ctx.getViewAssembly().getSkin().getRenderer();
    }
    
    @Override
    public void setRenderer(String renderer) {
        // The old and new renderer are logged, with null shown as "[none]".
        Debug.render.println("Changing requested JournalRequest_ renderer from ", ObjectUtils.getIfNull(this.renderer_, "[none]"), " to ", ObjectUtils.getIfNull(renderer, "[none]"));
        this.renderer_ = renderer;
    }

    /**
     * Recursion marks every ancestor up the parent chain.
     */
    @Override
    public final void setHadMoreResults() {
        hadMoreResults_ = true;
        if (parent != null) {
            parent.setHadMoreResults();
        }
    }

    @Override
    public final boolean hadMoreResults() {
        return hadMoreResults_;
    }

    @Override
    public final void setLastResultId(String id) {
        // Null ids are propagated as well, so a child can clear an ancestor's last result id.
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

    /**
     * Propagates false too, so a child can clear a conflict flag an ancestor set earlier.
     */
    public final void setHadPermissionsConflict(boolean hadPermissionsConflict) {
        hadPermissionsConflict_ = hadPermissionsConflict;
        if (parent != null) {
            parent.setHadPermissionsConflict(hadPermissionsConflict);
        }
    }

    @Override
    public final boolean hadPermissionsConflict() {
        return hadPermissionsConflict_;
    }

    @Override
    public final User getUser() {
        return ctx.getUser();
    }

    @Override
    public final Dimensions<Integer> getMaximumImageDimensions() {
        return imageMaxSize.get();
    }
    
    @Override
    public final void setMaximumImageDimensions(Dimensions<Integer> maxDimensions) {
        imageMaxSize.set(maxDimensions);
    }

    /**
     * A final field, so clones share this one instance with the original.
     */
    private final MaxImageDimensions imageMaxSize = MaxImageDimensions.getInstance(this);

    @Override
    public final String getImageAlign() {
        // The first read looks up "imagealign" in the view assembly's configuration; the flag is
        // set even when there is no view assembly, so the null result is cached.
        if (!setImageAlign_){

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
        // Marks alignment as resolved, so the configuration lookup is skipped from then on.
        setImageAlign_ = true;
        imagealign_ = align;
    }

    public final void setLinkTarget(String linkTarget) {
        linkTarget_ = linkTarget;
    }
    
    @Override
    public final String getLinkTarget() {
        return linkTarget_;
    }

    @Override
    public boolean getShowImages() {
        return showImages_;
    }

    @Override
    public boolean getShowMedia() {
        return showMedia_;
    }
    
    @Override
    public void setShowImages(boolean show) {
        showImages_ = show;
    }

    @Override
    public void setShowMedia(boolean show) {
        showMedia_ = show;
    }
    
    @Override
    public boolean getShowLinks() {
        return showLinks_;
    }

    @Override
    public void setShowLinks(boolean showLinks) {
        showLinks_ = showLinks;
    }
    
    @Override
    public final int getSortOrder() {
        return sortOrder_;
    }
    
    @Override
    public final void setSortOrder(int sortOrder) {
        // Any custom comparator is dropped, so a numeric sort order always wins over an earlier
        // custom one.
        this.sortOrder_ = sortOrder;
        if (customComparator != null) {
            customComparator = null;
        }
    }
    
    @Override
    public final void setCustomSortOrder(Comparator<? super Entry> customComparator) {
        // Passing null removes the comparator but leaves sortOrder_ at whatever it was, including
        // 101.
        this.customComparator = customComparator;
        if (this.customComparator != null) {
            // marks the sort order as custom
            sortOrder_ = 101;
        }
    }
    
    @Override
    public final void setCustomFilter(Predicate<? super Entry> newCustomFilter) {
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
        // No search, or an inactive one, matches every entry.
        if (!(searchActive && search != null)) {
            return true;
        }
        else {
            return search.test(entry);
        }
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
        // A null filter is ignored; the first filter is stored as is, and later ones are
        // and-combined with the existing filter.
        if (newCustomFilter == null) {
            return;
        }
        else if (customFilter == null) {
            customFilter = newCustomFilter;
            return;
        }
        else {
            customFilter = PredicatesUtil.and(customFilter, newCustomFilter);
        }
    }

    @Override
    public final void addDisjunctionOrSetCustomFilter(Predicate<? super Entry> newCustomFilter) {
        // Same rules as the conjunction variant, but combining with or.
        if (newCustomFilter == null) {
            return;
        }
        else if (customFilter == null) {
            customFilter = newCustomFilter;
            return;
        }
        else {
            customFilter = PredicatesUtil.or(customFilter, newCustomFilter);
        }
    }
    
    @Override
    public final boolean getFullyQualifyLinks() {
        return fullyQualifyLinks_;
    }

    @Override
    public final void setFullyQualifyLinks(boolean fullyQualify) {
        // Acts only on a change: the cached base is dropped and the URL base rebuilt for the new
        // setting.
        if (fullyQualifyLinks_ != fullyQualify) {
            fullyQualifyLinks_ = fullyQualify;
            fqbase_ = null;
            fixBase();
        }
    }
    
    @Override
    public final CTractionUrl getUrl() {
        // The read-only view wraps this request's own URL copy, made from the context URL on first
        // use.
        return tractionUrl().toReadOnly();
    }

    @Override
    public final void setUrl(CTractionUrl url) {
        setUrl(url, false);
    }
    
    @Override
    public final void setUrl(CTractionUrl url, boolean setsFullyQualify) {
        // the URL is used as given, without a copy
        url_ = (TractionUrl_)url;
        
        // Only the flag is taken here and fqbase_ is cleared, so a base computed under the old flag
        // is not reused; the URL keeps its own base.
        if (setsFullyQualify) {
            // take the fully qualified status from the URL
            fullyQualifyLinks_ = url.getFullyQualified();
            fqbase_ = null;
        }
        else {
            // The base is recomputed with the current flag so the new URL points at the same
            // server base as before.
            fixBase(); // if fully qualified status not changing, just update the base
        }
    }
    
    private final TractionUrl_ tractionUrl() {
        if (url_ == null) {
            // Copying keeps edits to this request's URL off the context's URL; clones made
            // afterwards share this copy.
            url_ = (TractionUrl_)ctx.getUrl().copy();
        }
        
        return url_;
    }
    
    public final URLspec getUrlspec() {
        return tractionUrl().getUrlspec();
    }
    
    public final URLgen getUrlgen() {
        return tractionUrl().getUrlgen();
    }
 
    @Override
    public final char getCommentVolume() {
        // Zero means unresolved, and the context's comment volume code is fetched once and cached.
        if (commentvolume_ == 0) {
            commentvolume_ = ctx.getCommentVolumeCode();
        }
        return commentvolume_;
    }

    @Override
    public void setCommentVolume(char comments) {
        commentvolume_ = comments;
    }
    
    @Override
    public boolean includeInactiveThreadRoots() {
        return includeInactiveThreadRoots_;
    }
    
    @Override
    public void setIncludeInactiveThreadRoots(boolean include) {
        this.includeInactiveThreadRoots_ = include;
    }

    @Override
    public void setDraftPreviewMode(boolean isDraftPreviewMode) {
        isDraftPreviewMode_ = isDraftPreviewMode;
    }

    @Override
    public void setIncludeHiddenArticles(boolean includeHiddenArticles) {
        includeHiddenArticles_ = includeHiddenArticles;
    }

    @Override
    public boolean includeHiddenArticles() {
        return includeHiddenArticles(true);
    }
    
    /**
     * Traces: draft preview off with the requirement on gives false; draft preview on with the URL
     * flag set gives true; draft preview on, flag off, and an active search whose evaluator
     * includes hidden articles also gives true.
     */
    @Override
    public boolean includeHiddenArticles(boolean requireDraftPreviewMode) {
        if (requireDraftPreviewMode && !isDraftPreviewMode_) {
            return false;
        }
        
        if (includeHiddenArticles_) {
            return true;
        }
        
        final Evaluator eval = evaluator();
        if ((eval != null) && eval.includesHiddenArticles()) {
            return true;
        }
        
        return false;
    }

    @Override
    public boolean isDraftPreviewMode() {
        return isDraftPreviewMode_;
    }

    @Override
    public final boolean isDraftPreviewMode(Project forProject, TractionId forEntry) {
        // An entry takes precedence over a project, and the request-wide flag is used only when
        // both are null.
        if (forEntry != null) {
            return isDraftPreviewModeForEntry(forEntry);
        }
        
        if (forProject != null) {
            return isDraftPreviewModeForProject(forProject);
        }
        
        return isDraftPreviewMode();
    }
    
    public final boolean isDraftPreviewModeForEntry(TractionId forEntry) {
        // All three must hold: request draft preview, draft publishing enabled on the entry's
        // project, and the user allowed to read that entry's draft.
        return isDraftPreviewMode_ && forEntry.getProject().isDraftPublishEnabled() && ctx.getSecurityManager().checkReadDraftQ(forEntry);
    }
    
    public final boolean isDraftPreviewModeForProject(Project forProject) {
        return isDraftPreviewMode_ && forProject.isDraftPublishEnabled() && ctx.getSecurityManager().checkReadDraftsQ(forProject);
    }

    @Override
    public void setEntriesToSkip(Set<TractionId> skipEntries) {
        // A new set is installed even for null or empty input, so getEntriesToSkip is non-null
        // after any call.
        this.skipEntries = new HashSet<>();
        if (CollectionsUtil.isNullOrEmpty(skipEntries)) {
            return;
        }
        
        // copy the ids, dropping the item part of each
        skipEntries.stream().map(TractionId::removeItem).forEach(this.skipEntries::add);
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
        // Returns the typed context only when one exists and can produce results of the given
        // type; the cast is unchecked.
        if (findContext == null) {
            return null;
        }
        if (!findContext.canProduceResults(type)) {
            return null;
        }
        return (UnifiedSearchFindContext<T>)findContext;
    }

    @Override
    public final <T> boolean hasActiveUnifiedSearch(Class<T> type) {
        if (findContext == null) {
            return false;
        }
        else {
            return findContext.canProduceResults(type);
        }
    }

    @Override
    public final void setUnifiedSearchFindContext(UnifiedSearchFindContext<?> searchContext) {
        this.findContext = searchContext;
    }

    public Set<TractionId> getEntriesToSkip() {
        return skipEntries;
    }

    public boolean isEntriesWithSectionsSearch() {
        return entriesWithSectionsSearch;
    }

    /**
     * Returns the previous value, so a caller can set the flag for a nested query and restore it
     * afterwards.
     */
    public boolean setEntriesWithSectionsSearch(boolean entriesWithSectionsSearch) {
        boolean ret = this.entriesWithSectionsSearch;
        this.entriesWithSectionsSearch = entriesWithSectionsSearch;
        return ret;
    }
    
    public final RequestModerationParameters getRequestModerationParameters() {
        // Built once per request; clone clears it so a clone gets its own view bound to itself.
        if (moderationParams == null) {
            moderationParams = new LocalRequestModerationParameters();
        }
        return moderationParams;
    }

    public final boolean getForEmail(){
        return forEmail_;
    }
    
    public final void setForEmail(boolean forEmail){
        forEmail_ = forEmail;
    }

    public final String getFqBase() {
        if (fqbase_ == null) {
            // Resolved once: the server base URL when links are fully qualified, an empty string
            // otherwise; setFullyQualifyLinks and setUrl clear it.
            fqbase_ = fullyQualifyLinks_ ? ServerAdmin.getServerDataInterpreter().getServerBaseURL() : "";
        }
        return fqbase_;
    }

    private final void fixBase() {
        // The base is always suffixed with "/traction", so an unqualified request gets the base
        // "/traction".
        tractionUrl().setBase(getFqBase()+"/traction");
    }
    
    @Override
    public final String toString() {
        return super.toString() + ":" + ctx.user() + ":" + toBasicQueryInfoString();
    }
    
    /**
     * Only the parts that are set are appended. Reading the target user here may parse the form
     * parameter, since the supplier runs on every call.
     */
    public final String toBasicQueryInfoString() {
        StringBuilder ret = new StringBuilder();
        
        ret.append("JournalRequest params:{");

        ret.append(focusRange_);

        if (projs != null) {
            ret.append(", spaces=");
            ret.append(StringUtil.join(projs.get(), ','));
        }
        
        if (requestedIndexEntryTypes != null) {
            ret.append(", types=");
            ret.append(StringUtil.join(requestedIndexEntryTypes, ','));
        }
        
        if (requestedAuthors != null) {
            ret.append(", authors=");
            ret.append(StringUtil.join(requestedAuthors, ','));
        }

        final User_ user = targetUser.get();
        if (user != null) {
            ret.append(", target user=");
            ret.append(user);
        }

        if ((search != null) && searchActive) {
            ret.append(", search=");
            ret.append(search.getInfixExpression());
        }
        
        ret.append("}");

        return ret.toString();
    }
    
    /**
     * Checks visibility against permissions alone; isVisibleInMode runs the same check in the
     * requested moderation mode.
     */
    public final boolean isVisible(EntryInfo<?, ?, ?, ?, ?, ?, ?> e) {
        return ctx.checkEntryVisibleToUser(e, this, PermissionsTestModerationMode.PERMISSION).isAllowed();
    }
    
    public final boolean isVisibleInMode(EntryInfo<?, ?, ?, ?, ?, ?, ?> e) {
        return ctx.checkEntryVisibleToUser(e, this, PermissionsTestModerationMode.REQUESTED_MODE).isAllowed();
    }

    final boolean isUsingDefaultProject() {
        return projs.isUsingDefaultProject();
    }
    
    private final User_ defaultGetTargetUser() {
        // Only bother with the parser
        final String targetUserIdSpec = ctx.formparser.getTargetUser();
        
        // Accepts ids or names and uses the first user found; an empty result means no target
        // user.
        final SequencedSet<? extends User> users = ctx.getSdkFactory().createUsersFromIdsOrNames(targetUserIdSpec);
        if (users.isEmpty()) {
            return null;
        }
        else {
            return (User_)users.getFirst();
        }
    }
    
    private final Collection<String> getEntryTypesFromFilterProvider(FilterProvider filterProvider) {
        if (filterProvider == null) {
            return null;
        }
        
        return filterProvider.getEntryTypes();
    }

    /**
     * Passes when the context allows no project, when projects are present, for self-induced
     * visitor or super requests, or for server admins. Otherwise a no-access redirect is sent, and
     * only an IOException turns into ViewCompleteException; after a redirect the method returns
     * normally and the caller carries on.
     */
    private final void checkHasRequiredTargetProject() {
        if (ctx.noProjectOK || !projs.isEmpty()) {
            return;
        }
        
        if (ctx.isSelfInducedVisitorOrSuperRequest() || ctx.getSecurityManager().checkServerAdminQ()) {
            return;
        }
        
        try {
            LoginExceptionUtil.noAccessPermissionsInActiveProjectsException(null).sendRedirect(ctx.req, ctx.res);
            
        } catch (IOException e) {
            throw new ViewCompleteException();
        }
    }
    
    private final void setProjectsImpl(RequestedProjects projs) {
        // A null argument fails with a NullPointerException naming "projects" before any check
        // runs.
        this.projs = Objects.requireNonNull(projs, "projects");
        checkHasRequiredTargetProject();
    }
    
}
