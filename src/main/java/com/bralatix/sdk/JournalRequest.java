package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.SearchResultHighlighter;
import com.bralatix.sdk.util.SnippetSize;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.SectionList;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

/**
 * A JournalRequest object provides parameters for specifying how to fetch entries from the Journal.
 * It can be used as a basic context used to define a begin time, reference time, journal, and project.  It can
 * also be used to define the revision date.
 * 
 */
public interface JournalRequest extends CJournalRequest {
    
    /**
     * The different types of author-filters. EVERYONE represents no filter, MINE represents just
     * the current user's entries, FOLLOWING represents the list of users currently followed by the
     * current user, and CUSTOM allows for an arbitrary list of authors.
     */
    public enum AuthorFilterType { 
        /**
         * An author-filter type that accepts all authors
         */
        EVERYONE, 
        /**
         * An author-filter type that accept just entries from the users with whom
         *   the context user has a user-list relationship.
         */
        FOLLOWING, 
        /**
         * An author-filter type that restricts entries to just those from the context user
         */
        MINE, 
        /**
         * An author-filter mode whereby entries will be constrained to the
         *   author of this user journal
         */
        JOURNAL_REQUEST_TARGET,
        /**
         * An author-filter type that is a predetermined collection of users.
         */
        CUSTOM;
        
        /**
         * Uses null as the fallback, so a name that matches no constant yields null here instead
         * of a default value. Callers must check for null.
         */
        public final static AuthorFilterType fromName(String name) {
            return fromName(name,null);
        }
        
        public final static AuthorFilterType fromName(String name,AuthorFilterType dftValue) {
            // Accepts the underscore-free spelling of JOURNAL_REQUEST_TARGET, in any case. It must
            // run before the generic lookup, because that spelling does not equal the constant's
            // declared name. equalsIgnoreCase returns false for a null argument, so a null name
            // falls through to enumFromString.
            if ("JOURNALREQUESTTARGET".equalsIgnoreCase(name)) {
                return AuthorFilterType.JOURNAL_REQUEST_TARGET;
            }

            return ObjectsUtil.enumFromString(AuthorFilterType.class,name,dftValue);
        }

        public final Predicate<Entry> asPredicate(
                final CJournalRequest jrequest,
                final FilterProvider filterProvider) {
            // The bound method reference evaluates filterProvider at once and throws
            // NullPointerException if it is null, even for EVERYONE. getCustomAuthors itself is
            // only called in the CUSTOM branch.
            return this.asPredicate(jrequest, filterProvider::getCustomAuthors);
        }

        public final Predicate<Entry> asPredicate(
                final CJournalRequest jrequest,
                final Supplier<Set<? extends User>> getCustomAuthors) {
            // Reads the context before the switch, so jrequest and its context are needed for
            // every filter type. Only the FOLLOWING branch uses this local.
            final Context context = jrequest.getContext();
            final Collection<? extends User> users;
            switch (this) {
            // default shares the EVERYONE body. Any constant without its own case gets a null user
            // set, which means an accept-all predicate rather than an error.
            default:
            case EVERYONE: users = null; break;
            case FOLLOWING: 
                // The LinkedHashSet drops duplicate followed users and keeps the encounter order.
                // Membership tests in the predicate below use hashing rather than a list scan.
                users = context.getUser().getFollowing(context, User.FollowRelationship.SortOrder.NONE)
                                  .stream()
                                  .map(User.FollowRelationship::getFollowingOrFollowerUser)
                                  .collect(Collectors.toCollection(LinkedHashSet::new));
                break;
            case MINE : users = Collections.singleton(jrequest.getContext().getUser()); break;
            case JOURNAL_REQUEST_TARGET : {
                final User targetUser = jrequest.getTargetUser();
                // A missing target user produces an empty set, which rejects every entry, not a
                // null set, which would accept every entry.
                users = targetUser == null ? Collections.emptySet() : Collections.singleton(targetUser);
                break;
            }
            // If the supplier returns null, users is null and the check below returns the
            // accept-all predicate. An empty set rejects everything instead.
            case CUSTOM: users = getCustomAuthors.get(); break;
            }

            // null and empty mean opposite things: null means no author filtering, empty means no
            // author can match. Keep the two cases separate.
            if (users == null) {
                return entry -> true;
            }
            else if (users.isEmpty()) {
                return entry -> false;
            }
            else {
                final Collection<? extends User> finalUsers = users;
                // Matching relies on the author from entry.getAuthor() being equal to a User in
                // the set. For a set built by FOLLOWING, that also depends on User hashCode.
                return entry -> finalUsers.contains(entry.getAuthor());
            }
        }
    }

    /**
     * Supplies the author filter type, the custom authors and the entry types. asEntryPredicate
     * combines them into a single entry predicate.
     */
    public interface FilterProvider {
        public AuthorFilterType getAuthorFilterType();

        /**
         * If this is null when {@link #getAuthorFilterType()} returns
         * {@link AuthorFilterType#CUSTOM}, it may result in a NPE.
         *
         * @return The set of custom authors, that is if {@link #getAuthorFilterType()}
         * returns {@link AuthorFilterType#CUSTOM}
         */
        public Set<? extends User> getCustomAuthors();

        public Set<String> getEntryTypes();

        /**
         * The author predicate comes first, and Predicate.and short-circuits, so the entry-type
         * predicate runs only for entries that pass the author check. The server configuration
         * lookup happens once, when the predicate is built, not once per entry.
         */
        public default Predicate<Entry> asEntryPredicate(final CJournalRequest jrequest) {
            // a null author filter type is treated as EVERYONE
            return ObjectUtils.getIfNull(this.getAuthorFilterType(), AuthorFilterType.EVERYONE)
                       .asPredicate(jrequest, this)
                       .and(ServerConfiguration.getInstance()
                                               .getIndexEntryTypeFactory()
                                               .getEntryPredicate(this.getEntryTypes()));
        }
    }

    /**
     * Uses the EVERYONE author type, so the empty custom-author set is never consulted. The empty
     * entry-type set is passed on to the server's entry-type predicate as is.
     */
    public final static FilterProvider NO_FILTERS = new FilterProvider() {
        @Override
        public final AuthorFilterType getAuthorFilterType() {
            return AuthorFilterType.EVERYONE;
        }

        @Override
        public final Set<? extends User> getCustomAuthors() {
            return Collections.emptySet();
        }

        @Override
        public final Set<String> getEntryTypes() { return Collections.emptySet(); }

    };

    /**
     * Sets a new focus range on the JournalRequest object. Changing the focus
     * range may cause the reference date to be set to null when this JournalRequest
     * is used to access the server.
     *
     * @param focusRange 	A range of time over which activity will be queried for.
     */
    public void setFocusRange(DateRange focusRange);

        /**
     * Sets the project, overriding the currently set project.
     * 
     * @param project the project object
     */
    public void setProject(Project project);

    /**
     * Sets the collection of projects to use instead of the system level
     *   project object
     * 
     * @param projects the projects to use
     */
    public void setProjects(Collection<? extends Project> projects);

    /**
     * Sets the target user on the JournalRequest object. The target user is the
	 * user whose profile is being viewed. The target user is used to scope activity and work items.
	 *
     * @param targetUser 	a User instance.
	 *
	 * @throws IllegalArgumentException	if the given targetUser is null.
     */
    public void setTargetUser(User targetUser);

    public void setSearchActive(boolean active);

    /**
	 * Deactivates the search expression on the JournalRequest object. Setting NULL as the search does
	 *  not clear or deactivate the search expression.
	 *
	 */
    public default void deactivateSearch() {
        // Only clears the active flag. No expression is passed, so the stored search expression is
        // left as it was.
        this.setSearchActive(false);
    }

    /**
	 * Sets the SearchExpression the JournalRequest object.
	 *
	 * @param expression 	A SearchExpression instance.
	 */
    public void setSearch(SearchExpression expression);

    /**
     * Sets the given expression on the JournalRequest object if there are no
     * active expressions currently configured; otherwise it adds the given
     * expression in a "conjunction" with any existing expressions.
     *
     * @param expression
     *            a SearchExpression instance
     */
    @Beta
    public void addConjunctionOrSetSearch(SearchExpression expression);

    /**
     * Sets the given expression on the JournalRequest object if there are no
     * active expressions currently configured; otherwise it adds the given
     * expression in a "disjunction" in relation to any existing expressions.
     *
     * @param expression
     *            a SearchExpression instance
     */
    @Beta
    public void addDisjunctionOrSetSearch(SearchExpression expression);

    /**
     * Sets the SearchResultHighlighter on the JournalRequest object.
	 *
     * @param highlighter a SearchResultHighlighter instance.
	 *           
     */
    public void setSearchHighlighter(SearchResultHighlighter highlighter);

    /**
     * Controls the level of detail of the documents returned in queries. "V" is
     * very detailed, and "Z" is very terse.
     *
     * @param volume a character ranging between A and Z as a volume indicator
     */
    public void setVolume(char volume);

    /**
     * Sets a minimum number of matching search results, to some positive integer value, so that a search will
	 * keep pulling back search results until the minimum number of results is achieved, or until all results have been fully consumed.
	 *
	 * @param min   A positive number representing the minimum number of search results requested.  Use the value -1 to disable a minimum value.
	 */
    public void setMinResults(int min);

    /**
     * Sets a maximum limit on the number of matching search results.
	 *
	 * @param max   A positive number representing the maximum number of search results requested.  Use the value -1 to disable a maximum limit.
	 * 
     */
    public void setMaxResults(int max);

    /**
     * Sets a suggested max candidate results. The service may or may not honor this.
     */
    @Beta
    public void setSuggestedMaxCandidateResults(int max);

    /**
     * Sets a offset. How many entries need to be skipped.
     */
    public void setResultsOffset(int offset);

    /**
     * Sets the entry format - html, text, threaded-html, compressed, etc.
	 * @param entryFormat The EntryFormat for the request.
	 *
     */
    public void setEntryFormat(EntryFormat entryFormat);

    /**
     * Sets the renderer to be used by the server when generating the content body.
	 *
     * @param renderer Describes the renderer.  Valid types are markdown,markdownphp,
						texttile,texttilephp,mark,rtf.  Currently, specifying a renderer for the 
						compressed entryformat is not supported.
     */
    public void setRenderer(String renderer);

    /**
     * Sets the maximum dimensions for an image. Images with greater dimensions
     * will be scaled down if requested.
     * @param dimensions  An object defining the desired maximum dimensions of images.
     */
    public void setMaximumImageDimensions(Dimensions<Integer> dimensions);

    /**
     * Sets the image alignment property.
     * @param imageAlign alignment indicator
     */
    public void setImageAlign(String imageAlign);

    /**
     * Tells the server to add links when building the article body.
     * @param includeLinks
     */
    public void setShowLinks(boolean includeLinks);

    /**
     * Tells the server to enclose the rendered results in html images tags.  This is useful for the XML-RPC API so that callers are in control of the lightboxing as well as including icons.
	 * @param showImages	A Boolean flag indicating whether media should be rendered as <img> tags, or as links
     */
    public void setShowImages(boolean showImages);

    /**
     * Tells the server to include attached media when building the document body.
	 * If true, enclose the rendered results in html <anywhere> tags.  This is useful 
     * for the XML-RPC API so that callers are in control of the lightboxing as well as including icons.
	 * @param showMedia	A Boolean flag indicating whether media should rendered
     */
    public void setShowMedia(boolean showMedia);

    /**
     * Tells the renderer to fully qualify urls.
     * @param fullyQualify  A boolean value indicating whether the server should add fully qualified urls into the document
     */
    public void setFullyQualifyLinks(boolean fullyQualify);

    /**
     * Used for configuring the generated RSS entry URLs.  By default it is 0
     * meaning a GET style url will be generated.
	 *
	 * @param sortOrder The identifier indicating how results should be sorted.
	 *
	 * @throws IllegalArgumentException	if sortOrder < 0.	
     */
    public void setSortOrder(int sortOrder);

    /**
     * Sets the CTractionUrl.  Use this method to return a XML response endpoint for documents provided by a traction:// URL or an Entry object created from such a URL.
     * @param url 	A Traction URL.
     */
    public void setUrl(CTractionUrl url);

    /**
     * Sets the CTractionUrl.  Use this method to return a XML response endpoint for documents provided by a traction:// URL or an Entry object created from such a URL.
     * @param url 	A Traction URL.
	 * @param qualified A boolean flag indicating whether the URL is fully qualified.
     */
    public void setUrl(CTractionUrl url, boolean qualified);

    /**
     * Controls the volume of the comments applied to articles.
     *
     * @param volume    A char indicating the volume of attached comment articles.  Valid values are A-Z and "#".         */
    public void setCommentVolume(char volume);

    /**
     * This flag controls whether inactive comments should be included for entry threads in detailed feed response.
     * Inactive comments include rejected comments and comments marked as 'on-topic'.
     * @param includeInactive   a boolean value representing whether we should include inactive thread root entries or not.
     */
    public void setIncludeInactiveThreadRoots(boolean includeInactive);

    /**
     * Sets whether entries are requested in draft preview mode.
     * @param draftPreviewMode  a boolean value indicating whether draft preview mode is active.
     */
    public void setDraftPreviewMode(boolean draftPreviewMode);

    /**
     * Sets a boolean flag for including hidden articles in the result set. All content in the "JNL" project, e.g., frontpage, templates, etc., are hidden.
     * @param includeHiddenArticles  a boolean value indicating whether hidden content should be included.
     */
    public void setIncludeHiddenArticles(boolean includeHiddenArticles);

    /**
     * A boolean value indicating whether enrtries from all projects should be included.
     * @param includeGlobalScope    a boolean value indicating whether global content should be included.
     */
    public void setIncludeGlobalScope(boolean includeGlobalScope);

    public void setLastResultId(final String lastId);

    public void setHadMoreResults();

    public void setPreviousChunkLastResultId(final String previousChunkLastResultId);

    /**
     * Sets a list of IndexEntryTypes to be included in the result set.
     * Setting a null or empty value indicates that all types should be included.
	 *
	 * @param typenames A collection of IndexEntryTypes (by name).
     */

    public void setRequestedIndexEntryTypeNames(final Collection<String> typenames);

    public void setRequestedIndexEntryTypes(final Collection<IndexEntryType> types);

    public void setRequestedAuthors(Collection<? extends User> authors);

    /**
     * NO_FILTERS above gives an EVERYONE author filter with empty custom-author and entry-type
     * sets.
     */
    public void setFilters(FilterProvider filters);

    /**
     * Sets this list of sections, which will be used to filter the results.
     * If the parameter has multiple subsections (or a mixture) within a section,
     * only one will resolve.   The resolution mechanism is not defined or stable
     * at this time.
     *
     * This is only effective when this will only match if multiple sections
     *  have been identified.
     * @param targetSitems the section list to use as a filter.
     */
     public void setTargetSections(SectionList targetSitems);


    /**
     * Set of entries which need to be excluded from the results
     */
    public void setEntriesToSkip(final Set<TractionId> entriesToSkip);

    /**
     * Sets the {@link Comparator} to be used to sort entries.
     * @param comparator the comparator to be used to sort {@link Entry} objects or null if no filter is set
     */
    public void setCustomSortOrder(final Comparator<? super Entry> comparator);

    /**
     * Sets the {@link Predicate} to be used to filter entries
     * @param filter the filter predicate or null if no filter is set
     */
    public void setCustomFilter (final Predicate<? super Entry> filter);

    /**
     * Sets the given filter on the JournalRequest object if there is no
     * custom filter currently configured; otherwise it adds the given
     * filter in a "conjunction" with any existing filter.
     *
     * @param filter
     *            a custom entry filter
     */
    public void addConjunctionOrSetCustomFilter(Predicate<? super Entry> filter);

    /**
     * Sets the given filter on the JournalRequest object if there is no
     * custom filter currently configured; otherwise it adds the given
     * filter in a "disjunction" with any existing filter.
     *
     * @param filter
     *            a custom entry filter
     */
    public void addDisjunctionOrSetCustomFilter(Predicate<? super Entry> filter);

        /**
     * Sets the default generated excerpt size for thumbs, media browsers, and other
     * shorter snippets or UI elements.
     *
     * <p>NOTE: The actual format, mechanism for generating this, and the exact length
     * of the result is not guaranteed to stable or used across different journal versions.</p>
     *
     * @param size the default snippet size
     *
     */
    public void setDefaultSnippetSize(SnippetSize size);
    
    /**
     * NOTE: This is "stable-beta" API call that may change before officially released as generally-available API call
     * 
     *   Sets the associated list using the List object (instead of using a user session and authorization
     *    checks).   This can be used to use an existing list reference and impersonate the security of
     * another user when calling the current session.
     *    
     * @param list the list associated with the session
     */
    @Beta
    public void setList(ListContext list);
    
    
    /**
     * NOTE: This is "stable-beta" API call that may change before officially released as generally-available API call
     * 
     *  Sets the context for searching and refining an existing search.
     *    
     *    @param context the optional derived context (may be null)
     */
    @Beta
    public void setUnifiedSearchFindContext(UnifiedSearchFindContext<?> context);

/**
 * An implementation of EntryRefreshParameters for a situation when a caller already
 * has a collection of new results.
 * <p>The benefits of this result is that this can compose a refresh request of many Fully-Qualified IDs
 * without repeated paging or a proxy request agent.
 * </p>
 * <p>As the refresh results are computed client-side when using this, an additional bounded iteration is
 * performed across the set of results and the target fqid2hash records to do the refresh operation
 * </p>
 */
    public final static class SimpleRefreshParameters implements EntryRefreshParameters {
        /**
         * Holds the caller's map itself, because the constructor assigns it without copying. Later
         * changes the caller makes to that map show through getTargetFqids and getState.
         */
        private final Map<Long, String> fqid2hash;
        private final CJournalRequest jrequest;
        private final EntryIterator updated;

        /**
         * Instantiates a new simple refresh parameters.
         *
         * @param targetFqidMap a map of fully-qualified IDs (using keys of value long and
         * values of a string hash) that represents a snapshot of a set of results at a given
         * point in time.
         * @param journalRequest the targetted journal request to use for the request
		 * @param updated the updated results returned by the agent
         */
        public SimpleRefreshParameters(Map<Long, String> targetFqidMap,
                                 CJournalRequest journalRequest,
                                 EntryIterator updated) {
            super();

            // All three arguments are required. Checking them here fails at construction, with a
            // message naming the missing argument, rather than later when the refresh is computed.
            Objects.requireNonNull(targetFqidMap,"FQID-to-hash");
            Objects.requireNonNull(journalRequest,"Journal Request");
            Objects.requireNonNull(updated,"updated results EntryIterator");

            this.fqid2hash = targetFqidMap;
            this.jrequest = journalRequest;
            this.updated = updated;
        }

        @Override
        public final Set<Long> getTargetFqids() {
            // The wrapper blocks removal through the returned set, but the set is a live view of
            // the map's keys. It changes whenever the underlying map does.
            return Collections.unmodifiableSet(fqid2hash.keySet());
        }

        @Override
        public final String getState(long fqid) {
            // fqid is boxed to Long to match the map's keys. Returns null for an fqid that is not
            // in the snapshot, or whose stored hash is null.
            return this.fqid2hash.get(fqid);
        }

        @Override
        public final CJournalRequest getJournalRequest() {
            return jrequest;
        }

        @Override
        public final EntryIterator getUpdatedResults() {
            // Returns the same iterator instance passed to the constructor on every call, never a
            // fresh one.
            return this.updated;
        }
    }

}
