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
import com.bralatix.sdk.view.Section;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Read-Only interface for an {@link JournalRequest}. 
 * 
 */
@SDL(tag="journalrequest")
public interface CJournalRequest {
	
	// Sort orders
	public static final int SORT_NONE = 0;
	/**
	 * These values are stored and compared as ints, so changing any number changes the meaning of
	 * existing requests; 16 to 20 and 26 to 39 are not used.
	 */
	public static final int SORT_OLDEST_FIRST = 1;
	public static final int SORT_NEWEST_FIRST = 2;
	public static final int SORT_ALPHABETICAL = 3;
	public static final int SORT_RANDOM = 4;
	public static final int SORT_ALPHABETICAL_BACKWARDS = 5;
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
	public static final int SORT_OLDEST_LAST_VERSION_FIRST = 23;
	public static final int SORT_NEWEST_LAST_VERSION_FIRST = 24;
	public static final int SORT_SCORE_HIGHEST_FIRST = 25;
	/**
	 * 40 stands apart from the date and score sorts.
	 */
	public static final int SORT_GOAL_OR_MILESTONE_SUGGESTION_ORDER = 40;
	/**
	 * 100 and up are not computed from entry fields; SORT_CUSTOM pairs with the comparator from
	 * getCustomSortOrder.
	 */
	public static final int SORT_MANUALLY_ORDERED = 100;
	public static final int SORT_CUSTOM = 101;
	/**
	 * -1 means no order was given, which is different from SORT_NONE (0).
	 */
	public static final int SORT_UNSPECIFIED = -1;
	
	/**
	 * Renderer names are compared as strings; getRenderer may also return null, which means the
	 * default renderer.
	 */
	static final String RENDERER_HTML = "html";
	static final String RENDERER_GWTRPC = "gwtrpc";
	static final String RENDERER_SIMPLE = "simple";
	static final String RENDERER_TEXT = "text";
	static final String RENDERER_HTMLEDIT = "htmledit";
	static final String RENDERER_TEXTEDIT = "textedit";
	static final String RENDERER_FULLTEXT = "fulltext";
	static final String RENDERER_EXTERNAL_SEARCH_ENGINE_FULLTEXT = "extsearch";
	static final String RENDERER_DIGEST_HTML = "digesthtml";
	static final String RENDERER_EMAIL_ARTICLES_HTML = "emailarticles";
	
	// Date range constraint modes
    static final int SORT_DATE_FORWARD = 1;
    static final int SORT_DATE_REVERSE = 2;
    
    /**
     * Returns the dimensions that the browser needs for a maximum sized
     * inline image in the current display context.  If it returns 
     * null then no specific limits are required.
     * <p>
     * This is documented as a static since it is possible that
     * the passed journal request is null (in which case the current
     * limits are unknown to the caller).
     * 
     * @param jrequest the journal request
     * @return the maximum sized inline image dimensions
     */
    static public Dimensions<Integer> getMaximumDimensions(
            final CJournalRequest jrequest){
        // A null request means the limits are unknown, which callers treat the same as no limit.
        if (jrequest==null){
            return null;
        } else {
            return jrequest.getMaximumImageDimensions();
        }
    }
    
    /**
     * Creates a copy of this JournalRequest.
     * Subsequent changes to the original request will not affect
     * this copy.
     */
    public JournalRequest copy();
    
    /**
	 * Creates a new JournalRequest, using this
	 * JournalRequest as a template. Objects created
	 * in this way can be independently manipulated
	 * without affecting the base JournalRequest.
	 * <p>
     * Note: This is only useful to be called on a Journal Request
     * that is itself, is an opaque template.
	 */
    public JournalRequest createChildRequest();
    
    /**
	 * Get the user context of the request.
	 */
    public Context getContext();
    
    /**
	 * Returns the date range for the user's focus.
	 * <p>
	 * Note: can be null !!
	 */
    public DateRange getFocusRange();
    
    /**
	 * Returns the primary project to be processed
	 * by the Journal Request.
	 * <p>
	 * Note: can be null if no single project is requested.
	 */
	public Project getProject();
    
	/**
	 * Returns the single associated project if there is one.
	 * This should be the same as {@link #getProject()}.
	 */
	public Project getOnlyProject();
	
	/**
	 * Returns whether there is only a single project associated 
	 * with this request.
	 */
	public default boolean isSingleProject() {
		// Single project here means getOnlyProject is not null; it does not depend on getProjects
		// or includesAllProjects.
		return getOnlyProject() != null;
	}
	
    /**
     * Returns the set of projects that this request contains.
     * <p>
     * The array is mutable.
     * 
     * @return all projects in this request.
     */
    @SDL(ignore=true)
    public Project[] getProjects();
    
    /**
     * Returns an iterator of the set of projects contained
     * by this request.
     * 
     * @return all projects in this request.
     */
    @SDL(tag="projects")
    public default ProjectIterator getProjectsIterator() {
		// Arrays.asList wraps the returned array without copying it, so the iterator sees that
		// same array.
		return new com.bralatix.sdk.iter.CollectionProjectIterator(Arrays.asList(getProjects()));
	}
    
    /**
     * Returns true if this request includes the specific project.
     * Returns true either if the request covers all projects or
     * if the project is in the set of covered projects.
     * 
     * @param proj the project
     * @return whether or not the this request includes this project
     */
    @SDL(ignore=true)
    public boolean includesProject(Project proj);
    
    /**
     * Returns true if the request covers a specific single project
     * in particular.
     * <p>
     * This differs from {@link #includesProject(Project)} in that
     * any request that has "allProjects" is considered to include
     * by the other method.
     * 
     * @param proj the project
     * @return whether or not the this particular project is in this request
     */
    @SDL(ignore=true)
    public default boolean includesSpecificProject(final Project proj){
    	// A request that covers all projects never counts as naming a specific project, even one
    	// it includes.
    	return !includesAllProjects() && includesProject(proj);
    }
    
    /**
     * Returns true if the request includes all projects.
     * 
     * @return whether or not all projects are in this request
     */
    public boolean includesAllProjects();
    
    /**
     * Returns the single associated target user.
     * <p>
     * Note: can be null if there is no target user specified
     */
    public User getTargetUser();
    
    /**
     * Indicates if this request has a target user.
     */
    @SDL(tag="hastargetuser")
    public boolean hasTargetUser();
    
    /**
     * Returns whether or not this request includes a search.
     * 
     * @return true if this request is searching for specific text, false if not)
     */
    public boolean getSearchActive();
    
    /**
     * Returns the object used to enhance the HTML
     * rendering of the specified search terms.
     *
     * @return object used to enhance the HTML rendering of the search terms
     */
    public SearchResultHighlighter getSearchHighlighter();
    
    /**
     * Returns the associated search where the expression may be null if
     * no particular search expression is specified.
     * 
     * @return the search expression of this request
     */
    public SearchExpression getSearch();
    
    /**
     * Returns the volume of this journal request.
     */
    public char getVolume();
    
    /**
     * Returns the minimum number of results needed for this request.
     * This means that scanning may need to continue until at least
     * this many results have been found.
     */
    public int getMinResults();
    
    /**
     * Returns the maximum number of results that should be returned
     * in this request. The journal will limit the number
     * of results returned to this number.
     */
    public int getMaxResults();
    
    /**
     * Gets the maximum number of "original" results to search, or scan,
     * before using other sort orders.
     * This limit may be used by scanning progressive sorts to decide how
     * much of the journal to scan. The procedure to follow will be to scan
     * at least {@link #getMaxResults()} entries, if at least {@code maxResults}
     * is achieved, stop and return those results. If not, up to the
     * maximum {@code candidateResults} are scanned to try to achieve the
     * desired result set size. If the desired result set size cannot be
     * achieved at the maximum candidate cap, the system will ceased scanning
     * and fallback to a more advanced sort algorithm.
     * <p>
     * Note: This method is only meaningful for simple sort algorithms.
     *
     * @return the maximum number of results to search
     */
    public int getSuggestedMaxCandidateResults();
    
    /**
     * Returns the offset into the results to process.
     */
    public int getResultsOffset();
    
    /**
     * Returns the entry format for this request. 
     * 
     * @return the entry format for this request
     */
    public EntryFormat getEntryFormat();
    
    /**
     * Returns the renderer for this request. The string identifies a
     * specific renderer, or may be null. A null renderer should be
     * interpreted as the default renderer, i.e., interpreted in the 
     * suggested format.
     */
    public String getRenderer();

    /**
     * Get an appropriate token renderer set for this request based on
     * the specified requests.
     * 
     * @return a token renderer set
     */
    public TokenRendererSet getRendererSet();
    
    /**
     * Indicates if there was a permissions conflict. Code for filtering
     * results can mark the jrequest as having a permissions conflict so
     * the UI can decide how best to report this back to the user.
     */
    public boolean hadPermissionsConflict();
    
    /**
     * Returns if there was more results found than could be
     * processed in the request. This can only be determined after processing
     * the request.
     */
    public boolean hadMoreResults();
    
    /**
     * Returns the id of the last entry that was processed.  The value is
     * only meaningful after processing the result.  It will return null
     * if a search or sort was involved in processing the journal request.
     * 
     * @see #hadMoreResults
     */
    @SDL(ignore=true)
    public String getLastResultId();
    
    /**
     * Returns a User object to associate this request with, for example
     * specifying the permissions to verify.
     */
    public User getUser();

    /**
     * Returns if image rendering is requested.
     */
    public boolean getShowImages();
    
    /**
     * Returns if the content (modifiable via the HTML rendered) is being 
     * requested.
     */
    public boolean getShowMedia();
    
    /**
     * If images are enabled and a maximum dimension is returned then
     * the browser if fencing images to not exceed these dimensions.
     * If null is returned then no maximums have been set.
     * 
     * @return Dimensions (as Integers) or null
     */
    @SDL(ignore=true)
    public Dimensions<Integer> getMaximumImageDimensions();
    
    /**
     * The desired layout for inline images.
     * 
     * @return the specified image alignment
     */
    public String getImageAlign();
    
    /**
     * Get whether links are enabled or disabled.
     */
    public boolean getShowLinks();
    
    /**
     * The target window for all links generated during
     * rendering. For example _blank to open all 
     * links in a new window.
     * 
     * @return the target window to be used for links
     */
    public String getLinkTarget();
    
    /**
     * Media referenced within the desired rendering may 
     * either be fully qualified or given as relative urls.
     * <p>
     * This boolean is used to indicate the desired
     * behaviour.
     * 
     * @return whether or not to fully qualify links
     */
    public boolean getFullyQualifyLinks();
    
    /**
     * The ordering or sequence in which the items in the 
     * set are to be processed.
     * 
     * @return the integer sort order
     */
    public int getSortOrder();
    
    /**
     * Returns the URL that generated the journal request.
     * 
     * @return url that generated the journal request
     */
    @SDL(ignore=true)
    public CTractionUrl getUrl();
    
    /**
     * Returns the comment volume for this view.
     */
    public char getCommentVolume();
    
    /**
     * Whether or not inactive threadroots should be included.
     */
    public boolean includeInactiveThreadRoots();
    
    /**
     * Returns whether or not a global journal 
     * request is needed.
     * 
     * @return whether or not a global scope is included
     */
    @SDL(ignore=true)
    public boolean getIncludeGlobalScope();
    
    /**
     * Returns the index entry type names filter for this request. 
     * null indicates that that all entry types should be
     * included and an empty set indicates that no entries
     * should be included!
     * <p>
     * The set is not mutable.  Also see {@link #getRequestedIndexEntryTypes()}.
     * 
     * @return the requested index entry type names
     */
    @SDL(ignore=true)
    public Set<String> getRequestedIndexEntryTypeNames();
    
    /**
     * Returns a set of specific index entry types that are desired 
     * for this journal request.   An empty set is a valid response
     * and it implies that no entries are needed.
     * <p>
     * Note: a null response implies that all types are needed.
     * 
     * @return set of index entry types
     */
    @SDL(ignore=true)
    public Set<IndexEntryType> getRequestedIndexEntryTypes();
    
    /**
     * Returns true if it has values for the requested
     * index entry type filter is non-null AND not empty.
     * 
     * @return true if and only if this journal request has a non-empty and non-null entry type filter
     */
    @SDL(ignore=true)
    public boolean hasIndexEntryTypeFilter();
    
    /**
     * Returns a set of specific authors that are desired
     * for this journal request. An empty set is a valid response and
     * it implies that no entries are needed.
     * <p>
     * Note: a null response implies that all authors are needed.
     * 
     * @return set of authors
     */
    @SDL(ignore=true)
    public Set<User> getRequestedAuthors();
    
    /**
     * Returns true if the request has author filters.
     * 
     * @return true if the request has author filters
     */
    @SDL(ignore=true)
    public boolean hasAuthorFilter();
    
    /**
     * Returns whether or not this request has target
     * sections.
     */
    @SDL(ignore=true)
    public boolean hasTargetSections();
    
    /**
     * Returns a list of target sections for the journal to
     * return content from.
     */
    @SDL(ignore=true)
    public List<Section> getTargetSections();
    
    /**
     * Returns the draft preview mode flag. Set to true if draft articles
     * and hidden goals should be displayed as a preview.
     */
    public boolean isDraftPreviewMode();
    
    /**
     * Checks whether drafts should be treated as draft previews
     * for the given project and id.
     */
    @SDL(ignore=true)
    public boolean isDraftPreviewMode(final Project proj, final TractionId tractionId);
    
    /**
     * Indicates if hidden articles should be returned.
     */
    public boolean includeHiddenArticles();
    
    /**
     * Indicates if hidden articles should be returned, given
     * whether the article in question is hidden.
     */
    @SDL(ignore=true)
	public boolean includeHiddenArticles(boolean isHidden);
	
	/**
	 * Returns the comparator to use when sorting results by
	 * {@link #SORT_CUSTOM custom} order.
	 * 
	 * @return custom comparator to sort results
	 */
	public Comparator<? super Entry> getCustomSortOrder();
	
	/**
	 * Returns an additional filter (apart from search) to narrow
	 * the results by.
	 */
	public Predicate<? super Entry> getCustomFilter();
	
	/**
	 * Checks if an entry matches a current filter.
	 */
	@SDL(ignore=true)
	public boolean matchesSearch(final Entry e);
	
	/**
	 * Checks if an entry matches the custom filter.
	 */
	@SDL(ignore=true)
	public boolean matchesCustomFilter(final Entry e);
	
	/**
	 * Checks if an entry matches a current filter and search.
	 */
	@SDL(ignore=true)
	@Beta
	public default boolean matchesSearchAndCustomFilter(final Entry e) {
		// The custom filter runs only when the search matches, because && stops early.
		return matchesSearch(e) && matchesCustomFilter(e);
	}
    
    /**
     * Returns the list context (view) for this request. 
     * 
     * @return the list context (view) for this request
     */
    @Beta
    public ListContext getList();
    
    /**
     * Returns the Unified Search context for this request, or null.
     * 
     * @return the unified search context or null
     */
    @SDL(ignore=true)
    @Beta
	public UnifiedSearchFindContext<?> getUnifiedSearchContext();
    
    /**
     * Returns the Unified Search context for this request per the
     * type if there is one.
     * 
     * @param resultType the desired result type
     * @return a Unified Search context or null
     */
    @SDL(ignore=true)
    @Beta
    public <T> UnifiedSearchFindContext<T> getUnifiedSearchContext(final Class<T> resultType);
    
    /**
     * If there is a search then does it have a unified search for
     * the specified result type.
     */
    @SDL(ignore=true)
    @Beta
    public <T> boolean hasActiveUnifiedSearch(final Class<T> resultType);
    
    
    /**
     * Returns the default snippet size for this request.
     * 
     * @return the default snippet size 
     */
	@SDL(ignore=true)
	@Beta
	public SnippetSize getDefaultSnippetSize();
	
	
	/**
	 * @return true iff there is a default snippet size specified
	 */
	@SDL(ignore=true)
	@Beta
	public boolean hasDefaultSnippetSize();
	
	/**
	 * Indicates if we could invite anyone to any of the projects
	 * in this request
	 */
	@SDL(tag="supportsinvite")
	public default boolean isInviteSupported() {
		// The check passes all projects of this request at once, copied into an immutable set;
		// getProjects may return a mutable array.
		return getContext().getSecurityManager().checkInvitePeopleAnyQ(ImmutableSet.copyOf(getProjects()));
	}
	
	/**
	 * Parameters for refreshing entries that are already shown, by their fqid.
	 */
	@Beta
	public interface EntryRefreshParameters {
		/**
		 * Returns the set of "selected" root entries to possibly refresh.
		 * 
		 * @return the set of "selected" root entries to possibly refresh
		 */
		@Beta
		public Set<Long> getTargetFqids();
		
		/**
		 * Returns the state of the specified entry (fqid).
		 * 
		 * @param fqid the entry id
		 * @return the state of the entry
		 */
		public String getState(long fqid);
	    
		/**
		 * The request that produced the original results, used again by getUpdatedResults.
		 */
		public CJournalRequest getJournalRequest();
		
		/**
		 * Returns an iterator with the latest results based on the original parameters.
		 * <p>
		 * Calling this method may execute a fairly expensive operation.
		 * 
		 * @return an iterator to entries based on the original parameters
		 */
		public EntryIterator getUpdatedResults();
	}
}
