package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.iter.CollectionProjectIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.token.TokenRendererSet;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.SearchResultHighlighter;
import com.bralatix.sdk.util.SnippetSize;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.SectionList;

import java.util.Comparator;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Interface for reading or writing the members of a JournalRequest.
 *
 */
@SDL(tag="journalrequest")
public interface CJournalRequest {

    /**
     * Specifies an unordered result set. This is mostly used for requests
     * that will superimpose a custom sort order of the result set on top of
     * the default order.
     */
    public static final int SORT_NONE = 0;

    /**
     * Specifies a result set ordered by a "folder order". For
     * entries, this means that the oldest entries are first,
     * threaded journals showing responses in as nested tree
     * with the oldest entries first, and directories showing
     * the resources in some manually maintained order.
     */
    public static final int SORT_OLDEST_FIRST = 1;

    /**
     * Specifies a result set ordered by an "inverse folder order". For
     * entries, this means that the newest entries are first,
     * threaded journals showing responses in as nested tree
     * with the newest entries first, and directories showing
     * the resources in some manually maintained but also
     * reversed order.
     */
    public static final int SORT_NEWEST_FIRST = 2;

    /**
     * Specifies a result set ordered by title, in alphabetical order
     */
    public static final int SORT_ALPHABETICAL = 3;

    /**
     * Specifies a random result set, disregarding any ordering of
     * intrinsic the members themselves.
     */
    public static final int SORT_RANDOM = 4;

    /**
     * Specifies a result set ordered by title, in reverse alphabetical order
     */
    public static final int SORT_ALPHABETICAL_BACKWARDS = 5;

    /**
     * Specifies a thread journal that has overall thread ordering
     * based on the latest known activity, whether that is a thread
     * member being added or altered or a comment made on a title
     * in the thread.
     */
    public static final int SORT_LATEST_THREAD_ACTIVITY = 6;

    public static final int SORT_EARLIEST_THREAD_ACTIVITY = 7;

    public static final int SORT_MOST_ACTIVE_THREAD = 8;

    public static final int SORT_LEAST_ACTIVE_THREAD = 9;

    public static final int SORT_DUE_DATE_EARLIEST_FIRST = 10;

    public static final int SORT_DUE_DATE_LATEST_FIRST = 11;

    public static final int SORT_START_DATE_EARLIEST_FIRST = 12;

    public static final int SORT_START_DATE_LATEST_FIRST = 13;

    public static final int SORT_COMPLETION_DATE_EARLIEST_FIRST = 14;

    public static final int SORT_COMPLETION_DATE_LATEST_FIRST = 15;

    public static final int SORT_OLDEST_LABEL_CHANGED_FIRST = 21;

    public static final int SORT_NEWEST_LABEL_CHANGED_FIRST = 22;

    /** Sorts explicitly oldest amongst last versions.  This is the default order on
     * "What Changed" style lists. */
    public static final int SORT_OLDEST_LAST_VERSION_FIRST = 23;

    /** Sorts explicitly newest amongst last versions.  This is the default order on
     * "Journal Updates" style lists. */
    public static final int SORT_NEWEST_LAST_VERSION_FIRST = 24;

    /** Sorts by lexical score. */
    public static final int SORT_SCORE_HIGHEST_FIRST = 25;

    /** Specifies a result set ordered by goal/milestone suggestion order.
     * Used for the milestone/goal suggestion lists, this is "folder order" within each group
     * with all goals before any approved milestones. */
    public static final int SORT_GOAL_OR_MILESTONE_SUGGESTION_ORDER = 40;

    /**
     * Specifies an order of items in the request result set that are
     * specifically ordered by the request creator and should be honored
     * unless some other request parameter specifically overrides
     * it.
     */
    public static final int SORT_MANUALLY_ORDERED = 100;

    /**
     * Specifies an order custom to the application that isn't based on document
     * contents, permission CTraction sets, or a manually curated order.
     * <p>
     * Note that this {@link JournalRequest#setCustomSort(Comparator)} must
     * also be used to optionally specify a specific sort order comparator.
     */
    public static final int SORT_CUSTOM = 101;

    /**
     * Magic value if you want the interface processor to fill in
     * what it thinks should be used
     */
    public static final int SORT_UNSPECIFIED = -1;

    /**
     * Returns a Dimensions object with the maximum allowable image size based
     * on the supplied CJournalRequest object.
     *
     * @param jreq A reference to a CJournalRequest object, possibly null.
     * @return If the referenced CJournalRequest is not null, then the result
     *         of calling {@link #getMaximumImageDimensions()} on that object.
     *         Otherwise null.
     */
    public static Dimensions<Integer> getMaximumDimensions(CJournalRequest jreq)
    {
        if (jreq == null)
        {
            return null;
        }

        return jreq.getMaximumImageDimensions();
    }

    // Does not include the following intentionally:
    //
    //  RE_RENDER - don't want to be parsed and irrelevant to internal
    //              default renderers since they are initialized to
    //              the specifications fully.  Why define all new
    //              renderers to ignore this settable feature?
    //
    //  PLAIN - an obsolete synonym for RENDERER_SIMPLE
    //
    // --
    public static final String RENDERER_HTML = "html";
    public static final String RENDERER_GWTRPC = "gwtrpc";
    public static final String RENDERER_SIMPLE = "simple";
    public static final String RENDERER_TEXT = "text";
    public static final String RENDERER_HTMLEDIT = "htmledit";
    public static final String RENDERER_TEXTEDIT = "textedit";
    public static final String RENDERER_FULLTEXT = "fulltext";

    /** Generates an HTML result set based on full text search results
     * from the external search engine
     */
    public static final String RENDERER_EXTERNAL_SEARCH_ENGINE_FULLTEXT = "extsearch";

    /** Generates an HTML result set based on full text search results
     * from unified search, ordered mostly by score.
     */
    public static final String RENDERER_UNIFIED_SEARCH_FULLTEXT = "unifiedsearch";

    /**  Used in particular to specify the name of the renderer to use for {@link Project#DIGEST_SCHEDULE_ID} digest generation.
     *   A renderer name must be specified for use here, or only the "sort by" option must be specified via either
     *  {@link JournalRequest#setSortOrder(int)} or {@link JournalRequest#setCustomSort(java.util.Comparator)}.
     */
    public static final String RENDERER_DIGEST_HTML = "digesthtml";

    /**  Used in particular to specify the name of the renderer to use for {@link Channel#ARTICLE_EMAIL_SCHEDULE_ID} email generation.
     *   A renderer name must be specified for use here, or only the "sort by" option must be specified via either
     *  {@link JournalRequest#setSortOrder(int)} or {@link JournalRequest#setCustomSort(java.util.Comparator)}.
     */
    public static final String RENDERER_EMAIL_ARTICLES_HTML = "emailarticles";

    public static final String RENDERER_SORT_BY = "sortby";

    /**
     * Special sort-related rendering option for entry lists that indicates
     * the text providers should use date filtering/listing that will
     * place items with earliest dates first.
     * <p>
     * If not set then sent date ordering is assumed.
     * <p>
     * If neither is true, unordered lists are assumed.
     */
    public static final int SORT_DATE_FORWARD = 1;

    /**
     * Special sort-related rendering option for entry lists that indicates
     * the text providers should use date filtering/listing that will
     * place items with the newest dates first.
     * <p>
     * If not set then sent date ordering is assumed.
     * <p>
     * If neither is true, unordered lists are assumed.
     */
    public static final int SORT_DATE_REVERSE = 2;

    /**
     * Creates and returns a new JournalRequest object based on the
     * latest state of this one.
     *
     * @return New JournalRequest object that does not share any
     * structures with this object (no live data references e.g.
     * Entry).
     */
    public JournalRequest copy();

    /**
     * Returns a new JournalRequest that reflects this one but has a
     * new empty parameters table.
     *
     * @return New JournalRequest object with only a copy of this
     *         object's "flattened" parameters.  New child is not
     *         subscribed to the parameters of this parent.
     */
    JournalRequest createChildRequest();

    /**
     * @return The context object that server as the basis of anything
     * that has already been loaded into memory.
     */
    public Context getContext();

    /**
     * @return The focus range, i.e. the range of the query.  This is
     * highly renderer dependent.  HTML renderers will render queries
     * corresponding to this range facilities.
     */
    public DateRange getFocusRange();

    /**
     * Returns the project for this request.
     *
     * @return project object or null if all projects
     */
    public Project getProject();

    /**
     * Returns the project for this request if it's just one that is included; otherwise
     * returns null.
     * <p>
     * If not restricted to exactly one project (including possibly a single project
     * path), then this method returns null. This method is mostly used by code that
     * simplifies handling single-project requests specifically as it can pre-cache
     * certain common database resources, like a generic label that exists in one project
     * for faster result collection.
     *
     * @return Non-null project selectable if restricting to exactly one project; null
     *         otherwise.
     */
    public Project getOnlyProject();

    /**
     * Returns true <i>only</i> if this request returns elements from precisely one project.
     * This does not return true if an all projects request or any lesser number of project
     * request.
     *
     * @return True if and only if {@link #getOnlyProject()} is non-null.
     */
    public default boolean isSingleProject() {
        return getOnlyProject() != null;
    }


    /**
     * Returns the collection of projects requested by this object.
     * <p>
     * This does not include the full list of project if it was meant to imply all projects.
     * You must first check whether this includes all projects before calling this method and falling
     * back to evaluating project inclusion one by one.
     *
     * @return Set of Project objects in consistent order, empty if none; never null.
     * @see #getProjectsIterator()
     * @see #getProject()
     * @see #includesProject(Project)
     */
    @SDL(ignore=true)
    public SequencedSet<? extends Project> getProjects();

    /**
     * Version of {@link #getProjects()} in the form of a {@link ProjectIterator} instead of a set.
     *
     * @return Same values as {@link #getProjects()} but as an iterator.
     */
    @SDL(tag="projects")
    public default ProjectIterator getProjectsIterator() {
        return new CollectionProjectIterator(getProjects());
    }

    /**
     * Returns true if and only if the specified project is included in this
     * request.
     * <p>
     * Note that even for all project that if {@link #includesAllProjects()} is
     * true then this would return true since it does indeed include all projects
     * in that case even though individual project elements may be omitted from
     * {@link #getProjects()}.
     *
     * @param project Non-null project to check inclusion status for
     * @return True if and only if the project is included.
     */
    @SDL(ignore=true)
    public boolean includesProject(Project project);

    /**
     * Returns true if and only if the specified project is explicitly being requested
     * and is not used to determine inclusion than by explicit listing.
     * <p>
     * Unlike {@link #includesProject(Project)} this does not return true
     * for all-projects requests.
     *
     * @param project Non-null project to check exact inclusion for.
     * @return True if and only if the specified project was individually requested or
     * the request is for a specific project that includes it.
     */
    @SDL(ignore=true)
    public default boolean includesSpecificProject(Project project) {
        return !includesAllProjects() && includesProject(project);
    }

    /**
     * Returns true if this journal request is for all projects, false
     * if one or more restrictions exist.
     * <p>
     * Callers can use this in order to simplify generating text content like titles
     * and headers to disambiguate which projects are included since those choices
     * are presumably more optimal than a mere space-delimited list of project names
     * rendered natively.
     *
     * @return True if and only if this request is for all projects.
     */
    public boolean includesAllProjects();

    /**
     * Returns the target user for list-of-lists journals
     *
     * @return user object or null if you want all lists
     */
    public User getTargetUser();

    /**
     * @return True if there's a specific user requested for search result membership; false otherwise.
     * <p>
     * Note that this is not sufficient to fully determine if a user target id is set because there may be
     * a list target rather.
     *
     */
    @SDL(tag="hastargetuser")
    public boolean hasTargetUser();

    /**
     * Gets a flag that toggles the active state of the search provided in the getSearch() method of this JournalRequest.
     *
     * @return True if the search is active; false otherwise.
     */
    public boolean getSearchActive();

    /**
     * Returns the search highlighter for the search part of the journal
     * request.  This is a cached structure that, once initialized, can
     * be used to perform high performance tests of lots of entries
     * against a single query search.
     * <p>
     * <b>Note: Multithreading:</b> This method can be called by multiple
     * threads simultaneously, but this structure should <b>not</b> be trusted
     * for multithreaded use.  Very likely it isn't properly synchronized or is
     * built around weak thread unsafe libraries.
     * Instead, simply call the method and synchronize deeper in the chain,
     * generally on any entries or other structures that are passed in
     * to this structure for matching.
     *
     * @return A valid highlighter for the journal search search passed in
     *          the journal request; check the return value to see if
     *          {@link AbstractSearchHighlighter#isValid()} is true.
     */
    public SearchResultHighlighter getSearchHighlighter();

    /**
     * Returns the search expression for the search part of the journal request.
     *
     * @return The search expression or null if not one specified.
     *
     */
    public SearchExpression getSearch();

    /**
     * Returns the scope volume, i.e. the contained volume of the
     * portions of items requested.  {@link CVolume#ALL} means track front end progress,
     * {@link CVolume#BACK} means back end progress, {@link CVolume#MINIMAL} means
     * simple progress for finding changes.
     *
     * @return Volume character code.
     */
    public char getVolume();

    /**
     * Returns the logical minimum number of results that should be returned.
     * @return the minimum to start searching.
     */
    public int getMinResults();

    /**
     * Returns the logical maximum number of results that should be returned.
     * @return the maximum to start searching.
     */
    public int getMaxResults();

    /**
     * Retrieves a suggested maximum number of candidate results that underlying
     * search engines might consider before restricting their output to
     * the result limit (e.g. {@link #getMaxResults()}).
     * <p>
     * In particular this is used by search implementations that support
     * "ACL shape" respecting search rather than pre-compute whole ACL
     * filter sets.  This is useful when running a massively parallel
     * highly partitioned search engine but the callers doesn't
     * properly know the minimum and maximum results.
     * <p>
     * If the result limit are on intermediary results, like "group by thread"
     * in journal listings, then some trial and error must be applied.  The
     * reason why that might have to be done at this level is for certain
     * search engines that rank documents by
     * hand crafted rules, isn't practical to select the top N most
     * matching streams and then filter them afterwards by an ACL
     * shape not yet evaluated, so some mulitplier is needed that might
     * not be based on the number of expected JournalRequest results
     * but rather expected un-filtered, un-grouped results.
     * <p>
     * If not set, will return a negative value to indicate not set.
     *
     * @return The suggested limit on the number of results that should be
     *         considered where -1 is used to indicate not set.  This value
     *         default to the maximum number of results rather than just make
     *         it dramatically harder for caller to use, but they will
     *         need to check for max results multipliers rather than
     *         simply use the value they receive but are free.
     */
    public int getSuggestedMaxCandidateResults();

    /**
     * @return The desired offset into the results as requested.
     * Only rendererDependent.
     */
    public int getResultsOffset();

    /**
     * @return The entry format.
     */
    public EntryFormat getEntryFormat();

    /**
     * @return Name of the renderer type.
     */
    public String getRenderer();

    /**
     * @return The renderer for requests.
     */
    public TokenRendererSet getRendererSet();

    /**
     * Indicates whether this request had a permissions conflict.
     * For example journal requests in the thread and list views may
     * specify a list of prior entry IDs which no longer exist.
     *
     * @return true if had permissions conflict, otherwise false
     */
    public boolean hadPermissionsConflict();

    /**
     * Returns true if a request for K result actually returned
     * K+1 result member, indicating that more results exist
     * from the same requested offset, provided that the underlying
     * query does not change.
     * <p>
     * If the results are from a query that is sensitive to
     *moving data that updates frequently, then this result will not
     * have resolved the 'has more' question from the request.
     * <p>
     * Returns false if a request for N results actually returned
     * only N results and it is certain that fewer were available
     * from that offset.
     *
     * @return True if more results are likely available; false otherwise.
     */
    public boolean hadMoreResults();

    /**
     * <i>Optional:</i> If provided, gets the last (offset K-1) results
     * ID presented to the caller in the last result set.
     * <p>
     * If not supplied then null is returned.  Callers generating
     * CTractionRequests based on part of a paged set for example
     * should then treat the case where this is not populated as
     * events where they should statically increase the offset numeric
     * value of their prior request.
     * <p>
     * This is only known for journal requests that result in
     * observable entities with relatively fixed IDs, hence mostly
     * entry and other entity-based results (e.g. user profiles).
     * <p>
     * The most important purpose of this ID is that it can be
     * pinged against the database to see if it has been remotely
     * modified and then used to request all entries that are still
     * vaild since it occurs later than this one withthe
     * same request.  This allows for efficient iteration over
     * results even with data changing where paging-based methods
     * would otherwise either jump backwards due to deletion or
     * forward due to additions.
     *
     * @return Observable ID of the last result ID in the
     *         prior page request, or null if unknown. This might
     *         usually be an annotation ID in non-journal cases.
     */
    @SDL(ignore=true)
    public String getLastResultId();

    public User getUser();

    public boolean getShowImages();

    /**
     * True if media should be displayed any any results returned
     */
    public boolean getShowMedia();

    /**
     * DO NOT USE THIS METHOD!
     *
     * Returns the maximum dimensions of any images emitted by the
     * renderer.  Thumbnails (if renderers choose to notionally
     * support them, automatically generating thumbnails, etc.)
     * also respect this, although it is likely that they should
     * have a maximum that is less than the limit enforced by this.
     * <p>
     * This value should be set before
     * {@link TokenRenderer#initializeRenderer(TokenRendererSet, TractionRequest, PresentationConfig)}
     * is called because it is only up to the renderer to really choose
     * how to apply sizes to URL images without known available image
     * information like actual dimensions.
     *
     * @return Dimensions object with limits on the displayed width and height of images when
     * converting to URLs; may be null if not set or no limit.
     *
     * @exclAll
     */
    @SDL(ignore=true)
    public Dimensions<Integer> getMaximumImageDimensions();

    public String getImageAlign();

    public boolean getShowLinks();

    public String getLinkTarget();

    public boolean getFullyQualifyLinks();

    /**
     * @return Repeated. Defined as SORT_* values
     */
    public int getSortOrder();

    /**
     * Returns the raw URL object used to generate this.
     *
     * Note that caller has to know what is here and how to use it since it
     * can be hand crafted and many of the helper methods of the TractionUrl
     * object won't be defined.
     * <p>
     * <b>Callers should stick to the methods of the JournalRequest since
     * the information is also rolled up into that but may also be more
     * aggregated and well defined.</b>
     * <p>
     * This method is for exceptional use where the parameters generated
     * by the presentation-specific URL may provide some additional
     * presentation-specific hints which map to non-presentation-specific
     * values in the listing itself.
     *
     * @return Underlying URL that was parsed, non-null.
     *
     * @exclAll
     */
    @SDL(ignore=true)
    public CTractionUrl getUrl();

    /**
     * Returns the comment volume, i.e. the contained volume of
     * the comments requested. The comment
     * volume is the same as the usual volume except when internal
     * flavors of entities like EntryProj, AbstractCommentable
     * are requested.
     *
     * @return Volume character code.
     */
    public char getCommentVolume();

    /**
     * Returns a flag that indicates return results can or should
     * include thread roots that were deleted/hidden/discarded
     * but have still contemporary children.
     * This is mostly used for journal entry lists and other
     * javascript entry lists of 'extension' entry types.
     *
     * @return True if and only if prior entry thread roots that
     *          are inactive should be returned as part of
     *          the results.
     */
    public boolean includeInactiveThreadRoots();

    /**
     * @return True if and only if this journal request should include
     *         global scope entities.  Typically this should only be
     *         set if there is no explicitly specified projects.
     *         This is not meant for external use and can be safely
     *         ignored by having it return True always.
     *
     * @exclAll
     */
    @SDL(ignore=true)
    public boolean getIncludeGlobalScope();

    /**
     * Returns the set of IndexEntryType where elements that are not
     * accepted should be filtered out.  In particular this supports
     * package and project-specific type names in a sort of non-static
     * set of recognized types.
     * <p>
     * This does not include the filter set if the filter was meant
     * to imply all types.  You must first check whether this includes
     * all types before calling this method and falling back to
     * evaluating type acceptance one by one.
     * <p>
     * In some cases this filter type name set may be larger than
     * the filter type object set if some types do not exist yet or
     * are not accessible.
     *
     * @return Set of entry type names that should be filtered.
     *
     * @exclAll
     */
    @SDL(ignore=true)
    public Set<String> getRequestedIndexEntryTypeNames();

    /**
     * Returns the set of IndexEntryTypes that element types must match to be valid
     * outputs for this journal request, if there is a filter of that kind in the request.
     * <p>
     * This does not include the filter set if the filter was meant
     * to imply all types.  You must first check whether this includes
     * all types before calling this method and falling back to
     * evaluating type acceptance one by one.
     * <p>
     * In some cases this filter type name set may be larger than
     * the filter type object set if some types do not exist yet or
     * are not accessible.
     *
     * @return Non-null set of entry type objects that should be
     * acceptable for filtering, meaning that they should be within
     * elements that are returned but are only meant to filter
     * out any element that is not within (array family | bit members).
     * <p>
     * If this is empty that means either it could not be populated
     * or the filter was originally empty or implied all (it was '*').
     *
     * @exclAll
     */
    @SDL(ignore=true)
    public Set<IndexEntryType> getRequestedIndexEntryTypes();

    /**
     * Returns true if {@link #getRequestedIndexEntryTypeNames()}
     * should be returning results or if it can be safely
     * be considered empty as a filter request.  This does essentially
     * the same thing except when the originally requested filter
     * isn't valid since some of the types significantly deviated
     * from their original "type".
     *
     * @return True if and only if there is a requested filter.
     *
     * @exclAll
     */
    @SDL(ignore=true)
    public boolean hasIndexEntryTypeFilter();

    /**
     * Returns the set of Users which represent an author/modifier
     * set that element authors must match to be valid
     * outputs for this journal request, if there is a filter of that kind in the request.
     * <p>
     * This does not include the filter set if the filter was meant
     * to imply all authors.  You must first check whether this includes
     * all authors before calling this method and falling back to
     * evaluating type acceptance one by one.
     * <p>
     * In some cases this filter user set may be larger than
     * the filter type object set if some users do not exist yet or
     * are not accessible.
     *
     * @return Non-null set of users objects that should be
     * acceptable for filtering, meaning that they represent
     * authors or modifiers of elements that users represented by
     * objects in this list should be returned.
     * <p>
     * If this is empty that means either it could not be populated
     * or the filter was originally empty or implied all (it was '*').
     *
     * @exclAll
     */
    @SDL(ignore=true)
    public Set<User> getRequestedAuthors();

    /**
     * Returns true if {@link #getRequestedAuthors()}
     * should be returning results or if it can be safely
     * be considered empty as a filter request.  This does essentially
     * the same thing except when the originally requested filter
     * isn't valid since some of the types significantly deviated
     * from their original "type".
     *
     * @return True if and only if there is a requested filter.
     *
     * @exclAll
     */
    @SDL(ignore=true)
    public boolean hasAuthorFilter();

    /**
     * Specifies that the JournalRequest request should display only
     * entries from certain sections of a book or timeline.  Whether
     * this is used or ignored is up to the renderer.
     *
     * @return True if the API client state indicates non-null section
     * targets.
     */
    @SDL(tag="hastargetsections")
    public boolean hasTargetSections();

    /**
     * Specifies that the JournalRequest request should display only
     * entries from certain sections of a book or timeline.  Whether
     * this is used or ignored is up to the renderer.
     *
     * @return Set of targets or null if not set.
     *
     * @exclAll
     */
    public SectionList getTargetSections();

    public boolean isDraftPreviewMode();

    /**
     * Returns true if and only if the entry with the specified ID is
     * being previewed in draft mode or something that shouldn't be shown
     * by all users.
     *
     * @param entryId ID to test.
     *
     * @return True if and only if the identity is for an entry in draft
     *         mode and the entity is either partially filtered or should
     *         be treated otherwise if the caller cannot see it.
     */
    @SDL(ignore=true)
    public boolean isDraftPreviewMode(
        Project project, TractionId entryId);

    /**
     * Returns a flag that indicates that not-yet-current articles should be
     * included in any returned results.
     *
     * @return True if and only if hidden articles should be requested.
     *
     */
    public boolean includeHiddenArticles();

    /**
     * Sets a flag that indicates not-yet-current articles should be
     * included in any returned results.
     * <p>
     * This can be used to implement preview modes on results,
     * showing say all sections of a memo or linear timeline.
     * As such it should not be abused since listings could be
     * the same for each type; hint, show hidden only at
     * the journal entry display level not the whole browse path.
     *
     * @param includeHidden Flag indicating if hidden articles
     *                      should be included.
     *
     * @return Prior setting.
     *
     */
    @SDL(ignore=true)
    public boolean includeHiddenArticles(boolean includeHidden);

    /**
     * Returns an ordering that can be used as an alternative to (or perhaps in
     * conjunction with) {@link #getSortOrder()}.
     * <p>
     * Whether and how this is used by the implementation of the request is
     * renderer dependent.
     * <p>
     * <b>WARNING:</b>
     * There is no effect for other renderers dependent on the discretion of the instances of
     * {@link TokenRenderer} that interpret this.
     *
     * @see #getSortOrder()
     *
     * @return Null if not set or a non-null non-empty reference to the comparator otherwise.
     */
    public Comparator<? super Entry> getCustomSortOrder();

    /**
     * If set specifies a condition that certain results must meet in order to
     * be included.
     * <p>
     * This is primarily of value to code that can't create useful reusable
     * search search implementations or where not at performance persnicky stage
     * yet, although this can arguably have some utility anywhere that does
     * in-memory filtering and uses Entry objects because unlike Entry search,
     * this may be able to test a member and not need a fully formed version
     * of the Entry to do the filtering.
     *
     * @return Null if not set; otherwise a non-null non-empty reference to the predicate otherwise.
     */
    public Predicate<? super Entry> getCustomFilter();

    /**
     * Returns true if this entry instance matches the search of this request.
     *
     * @param member Entry to test for conformance; may be null
     *
     * @return True if and only if the entry member is not null and matches the
     * search of this have;  if there is no search this it will always return true.
     */
    @SDL(ignore=true)
    public boolean matchesSearch(Entry member);

    /**
     * Returns true if this entry instance matches any custom filtering predicate
     * returned from {@link #getCustomFilter()} or if that method returns null.
     *
     * @param member Entry to test for conformance; may be null
     *
     * @return True if and only if the entry member is not null and matches the
     * search of this have;  if there is no search this it will always return true.
     */
    @SDL(ignore=true)
    public boolean matchesCustomFilter(Entry member);

    /**
     * Invokes both {@link #matchesSearch(Entry)} and
     * {@link #matchesCustomFilter(Entry)} at once to determine
     * if results should be included in the iteration of the underlying data source.
     *
     * @param member Non-null entry to match.
     *
     * @return True if and only if both {@link #matchesSearch(Entry)} and
     * {@link #matchesCustomFilter(Entry)} returned True.
     */
    @SDL(ignore=true)
    @Beta
    public default boolean matchesSearchAndCustomFilter(Entry member) {
        return matchesSearch(member)
            && matchesCustomFilter(member);
    }

    /**
     * Returns the {@link ListContext} associated with this journal request, if any.
     * <p>
     * A request may associate a particular conextual browsing activity and in
     * doing so elide or override some of its semantics to match that
     * context.  This is important for tracking canonical order in the unified
     * search experience in particular for now since most of the data can
     * come back to you in loaded entries with a more limited order or even
     * total chaos.  For example in list development, we want to maintain
     * the underlying order but not the accidental ordering applied
     * momentarily to the graph.
     *
     * @return Server side only interface to a list context for this
     * request if there is one, or null otherwise.
     */
    @Beta
    public ListContext getList();

    /**
     * Returns the unified search interface for this request if one is actively being
     * requested.
     * <p>
     * Some renderers will turn unified search instances into something else,
     * for example those view the view context as a list browsing or editing
     * context rather than generating FT-centric DOMs.
     *
     * @return Server side interface to get this requests unified search option,
     * null if none set.
     *
     */
    @SDL(ignore=true)
    @Beta
    public UnifiedSearchFindContext<?> getUnifiedSearchContext();

    /**
     * Returns the {@link #getUnifiedSearchContext()} value if and only if it's
     * compatible with the indicated type; otherwise it returns null.
     * <p>
     * Authors may often be too lazy and subsequently unable to properly ensure that any
     * mode featuring specific unified search is also wary of saving and transferring
     * contexts that are incompatible, and may have initially featured the entire-type
     * unified search implementation.  In that case, code should conduct procedure like
     * this:
     * <pre>
     * // Only render semantic results
     * final TextTokenRendering rendering = new TextTokenRendering();
     * final UnifiedSearchFindContext&lt;? extends Entry&gt; usc =
     *     jreq.getUnifiedSearchContext(Entry.class);
     * if (usc != null) {
     *   // Valid to render this semantic type
     *   final UnifiedSearchFindQuery&lt;? extends Entry&gt; query = usc.getQuery();
     *   if (query.hasParameter(
     *       UnifiedSearchParam.SEMANTIC)) {
     *     rendering.renderAllMembers(getEntryProvider());
     *   }
     * }
     * </pre>
     *
     * @param resultTypeFilter Non-null type to use for filtering
     * {@link #getUnifiedSearchContext()}.
     *
     * @return Null if {@link #getUnifiedSearchContext()} is null or if
     * {@link UnifiedSearchFindQuery#getResultType()} is non-null but not compatible
     * with this parameter; otherwise the object from {@link #getUnifiedSearchContext()}.
     */
    @Beta
    @SDL(ignore=true)
    public <T> UnifiedSearchFindContext<T> getUnifiedSearchContext(final Class<T> resultTypeFilter);

    /**
     * Returns <code>true</code> if and only if {@link #getUnifiedSearchContext()} returns
     * a value that is both non-null and compatible with the indicated type.
     *
     *
     * @param resultType Non-null result type to test for.
     *
     * @return <code>True</code> if and if {@link #getUnifiedSearchContext()}{@link UnifiedSearchFindContext#getResultType()}
     * is null, or the indicated parameter is assignable from it.
     */
    @SDL(ignore=true)
    @Beta
    public <T> boolean hasActiveUnifiedSearch(final Class<T> resultType);

    /**
     * Returns the default snippet size for all results for presentations that
     * support this.  Some results may have undocumented thumbnail preference
     * but the text density, thumbnails and indirect data source access is
     * controlled here and a single value the desired presentation preference
     * of the caller.
     *
     * @return Requested default snippet size.  If not set, this is {@link SnippetSize#NORMAL}.
     */
    @Beta
    @SDL(ignore=true)
    public SnippetSize getDefaultSnippetSize();

    /**
     * @return True if {@link #getDefaultSnippetSize()} would return some non-default snippet values.
     */
    @SDL(ignore=true)
    @Beta
    public boolean hasDefaultSnippetSize();

    /**
     * Convenience method to evaluate the response to {@link #getContext()} {@link Context#getSecurityManager()}
     * {@link AbstractSecurityManager#checkInvitePeopleAnyQ(Set) checkInvitePeopleAnyQ(Set)} with ACL package
     * projects.
     *
     * @return True if so.
     */
    @SDL(tag="supportsinvite")
    public default boolean isInviteSupported() {
        return getContext().getSecurityManager().checkInvitePeopleAnyQ(ImmutableSet.copyOf(getProjects()));
    }

    /**
     * Object that encapsulates state synchronization between an assumed latest state of a large number of
     * related entries and the user-visible state.
     * <p>
     * It is up to the visualization client to ensure that it holds some state that can be properly compared
     * using the identities from {@link #getTargetFqids()}.
     */
    @Beta
    public interface EntryRefreshParameters {

        /** Returns the target entry identities.
         *
         * @return Non-null collection of entry identities; may be empty. */
        @Beta
        public Set<Long> getTargetFqids();

        /**
         * Returns a UTF8-capable code phrase that indicates the state at which we
         * believe a particular entry to be in; we make no assumptions about the
         * details of the phrase or the uniqueness of its value, but only that given
         * an identity, that state would match the known client state.
         * <p>
         * Note that as implied in the definition that this is a "noarg-free function"
         * that should return the exact same answer every call, but implementors
         * should ensure this can be cached in storage to validate that.
         *
         * @param fqid FQID to gather a state phrase for
         *
         * @return Non-null, non-empty phrase, or null if the entry has no known
         * state (which is usually treated like an old version of the state).
         */
        public String getState(long fqid);

        /**
         * Returns the current journal request for this set.
         * <p>
         * For the same page load this should return the same result.
         * Different client loads and different page loads may return
         * differently optimized version of a request (e.g. date range).
         *
         * @return Non-null journal request; do not edit this!
         */
        public CJournalRequest getJournalRequest();

        /**
         * Provides an iterator over the contemporary results of this comparison operation.
         * In other words it returns an entry iterator that contains no more or no fewer
         * than {@link #getTargetFqids()} elements. The iterator itself must meet the
         * {@link EntryIterator#EXPECTED_EXTRAS_SYNTAX} requirement.
         *
         * @return Non-null iterator that returns zero or more key-grouped results in logical sort order.
         */
        public EntryIterator getUpdatedResults();
    }

}
