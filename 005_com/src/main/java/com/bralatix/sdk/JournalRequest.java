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
import com.bralatix.sdk.view.Section;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.ObjectUtils;

/**
 * a JournalRequest is a set of parameters that need to be applied to a specific server query.
 *
*/
public interface JournalRequest extends CJournalRequest
{
	/**
	 * Bundles an author filter and an entry type filter. asEntryPredicate turns both into a single
	 * Predicate over entries.
	 */
	public static interface FilterProvider
	{
		AuthorFilterType getAuthorFilterType();

		/**
		 * @return custom authors, only used if {@code this.getAuthorFilterType()} returns {@link AuthorFilterType#CUSTOM}
		 */
		Set<User> getCustomAuthors();

		/**
		 * @return the entry types to search for
		 */
		Set<String> getEntryTypes();

		/**
		 * Derive a predicate from these FilterProvider settings and, if applicable, inputs from a {@link CJournalRequest}.
		 *
		 * @param jrequest a CJournalRequest from which to pull input elements for predicates which require them
		 *
		 * @return the {@code Predicate} described by this FilterProvider
		 */
		default Predicate<Entry> asEntryPredicate(CJournalRequest jrequest)
		{
			// A null author filter type falls back to EVERYONE, which produces an accept-all
			// predicate. This means a provider does not have to set one.
			final Predicate<Entry> authorPredicate = ObjectUtils.defaultIfNull(
					getAuthorFilterType(), AuthorFilterType.EVERYONE).asPredicate(jrequest, this);
			// Entry type matching is delegated to the server configuration's index entry type
			// factory. This default therefore needs ServerConfiguration.getInstance() to be usable
			// wherever it runs.
			final Predicate<Entry> indexTypePredicate = ServerConfiguration.getInstance()
					.getIndexEntryTypeFactory().getEntryPredicate(getEntryTypes());
			// An entry must pass both predicates. The author check runs first, and the type check
			// is skipped when it fails.
			return authorPredicate.and(indexTypePredicate);
		}
	}

	/**
	 * EVERYONE has no case of its own in asPredicate. It reaches the default branch and accepts
	 * every entry.
	 */
	public enum AuthorFilterType
	{
		EVERYONE, FOLLOWING, MINE, JOURNAL_REQUEST_TARGET, CUSTOM;

		/**
		 * Looks up a filter type by name; "JOURNALREQUESTTARGET" is also accepted for
		 * {@link #JOURNAL_REQUEST_TARGET}.
		 *
		 * @param name the name of the filter type
		 *
		 * @return the matching filter type
		 */
		public static final AuthorFilterType fromName(String name) {
			// Passes a null default through to the two-argument form.
			return fromName(name, null);
		}
		public static final AuthorFilterType fromName(String name, AuthorFilterType defaultValue)
		{
			// The run-together spelling is checked first, ignoring case, because it does not match
			// the constant name with its underscores. A null name fails this test and goes on to
			// enumFromString.
			if ("JOURNALREQUESTTARGET".equalsIgnoreCase(name))
				return JOURNAL_REQUEST_TARGET;
			return ObjectsUtil.enumFromString(AuthorFilterType.class, name, defaultValue);
		}

		public final Predicate<Entry> asPredicate(final CJournalRequest jrequest, FilterProvider provider)
		{
			// The custom authors are read through a method reference. getCustomAuthors() is
			// therefore called only for CUSTOM, once per predicate built.
			return asPredicate(jrequest, provider::getCustomAuthors);
		}

		public final Predicate<Entry> asPredicate(final CJournalRequest jrequest, Supplier<Set<User>> getCustomAuthors)
		{
			// A null collection means no author restriction. An empty collection means no entry
			// can match. The switch below must choose one of these deliberately.
			final Collection<User> users;
			switch(this)
			{
				// Covers EVERYONE, and any constant without its own case, with no restriction.
				default:
					users = null;
					break;

				case FOLLOWING:
					// The followed users are collected once, when the predicate is built. Follows
					// made later are not seen by an existing predicate. A HashSet keeps the
					// per-entry contains check constant time.
					users = new HashSet<>();
					for (final User.FollowRelationship rel : jrequest.getContext()
							.getUser().getFollowing(jrequest.getContext(), User.FollowRelationship.SortOrder.NONE))
						users.add(rel.getFollowingOrFollowerUser());
					break;
				case MINE:
					// MINE always uses the context's user, never the request's target user.
					users = Collections.singleton(jrequest.getContext().getUser());
					break;

				case JOURNAL_REQUEST_TARGET:
					final User targetUser = jrequest.getTargetUser();
					// With no target user the predicate rejects every entry rather than accepting
					// all of them.
					if (targetUser == null)
						users = Collections.emptySet();
					else
						users = Collections.singleton(targetUser);
					break;

				case CUSTOM:
					// The supplier's set is captured as it stands, without a copy. A null result
					// removes the restriction, an empty one rejects everything, and later changes
					// to the set are seen by the predicate.
					users = getCustomAuthors.get();
					break;
			}
			// Three outcomes: null accepts all, empty rejects all, otherwise the entry's author
			// must be in the collection.
			if (users == null)
				return entry -> true;
			else if (users.isEmpty())
				return entry -> false;
			else
				return entry -> users.contains(entry.getAuthor());
		}
	}

	/**
	 * Reports EVERYONE with empty custom authors and entry types. The custom authors are never
	 * consulted because the type is not CUSTOM.
	 */
	public static final FilterProvider NO_FILTERS = new FilterProvider()
	{
		@Override
		public final AuthorFilterType getAuthorFilterType()
		{
			return AuthorFilterType.EVERYONE;
		}

		@Override
		public final Set<User> getCustomAuthors()
		{
			return Collections.emptySet();
		}

		@Override
		public final Set<String> getEntryTypes()
		{
			return Collections.emptySet();
		}
	};

	/**
	 * Trivial implementation of RefreshParameters. Can be used to avoid declaration of custom types.
	 */
	public static final class SimpleRefreshParameters implements EntryRefreshParameters
	{
		/**
		 * Keys are the target FQIDs and values are the state hashes the client last read for them.
		 */
		private final Map<Long, String> fqid2hash;
		private final CJournalRequest jrequest;
		private final EntryIterator updated;

		/**
		 * Constructs a new instance of this class, using the given states map.
		 * <br>
		 * Note that this class does not defensively copy its arguments in any way; this
		 * includes maintaining references to the object, therefore, they must not change
		 * after containing them.
		 * <br>
		 *
		 * @param fqid2hash a {@code Map} of FQIDs to update hashes
		 * @param jrequest the refresh operation's JournalRequest
		 * @param updated an {@link EntryIterator} for the refresh results
		 *
		 * @throws NullPointerException if any of the above arguments are {@code null}
		 */
		public SimpleRefreshParameters(Map<Long, String> fqid2hash, CJournalRequest jrequest, EntryIterator updated)
		{
			// All three arguments are checked before any field is set, and each message names the
			// missing argument.
			Objects.requireNonNull(fqid2hash, "FQID-to-hash");
			Objects.requireNonNull(jrequest, "Journal Request");
			Objects.requireNonNull(updated, "updated results EntryIterator");

			// Stores the references as given. The caller must not change the map or iterator
			// afterwards.
			this.fqid2hash = fqid2hash; this.jrequest = jrequest; this.updated = updated;
		}

		/** {@inheritDoc} Implicitly conformed to method contract by not defensively copying inputs. */
		@Override
		public final Set<Long> getTargetFqids()
		{
			// An unmodifiable view, not a copy. Callers cannot change the key set through it, but
			// later changes to the map still show through.
			return Collections.unmodifiableSet(fqid2hash.keySet());
		}

		/**
		 * Obtains the hash representing the state of the given Entry when it was read
		 * in the client.
		 * <br>
		 * If the system has no entry for the FQID of the given {@code Entry}, {@code null}
		 * should be returned.
		 *
		 * @param fqid the FQID of the Entry to retrieve the state hash for
		 *
		 * @return the hash of the requested entry, or {@code null} if the Entry does not
		 *         exist
		 */
		@Override
		public final String getState(long fqid) {
			// The long is boxed to a Long for the lookup. An FQID absent from the map returns
			// null, as does one mapped to null.
			return fqid2hash.get(fqid);
		}

		/** {@inheritDoc} Implicitly conformed to method contract by not defensively copying inputs. */
		@Override
		public final CJournalRequest getJournalRequest() {
			return jrequest;
		}

		@Override
		public final EntryIterator getUpdatedResults() {
			return updated;
		}
	}

	/**
	 * Set the window of the view so functions like getEntries and getUpdatedEntries can use it
	 * 
	 * @param range window of the view
	 */
	void setFocusRange(DateRange range);

	/**
	 * Set the project so various request operations will work correctly.
	 * 
	 * @param projectName if set then all entry queries will only iterate entries on that Project.
	 *            Otherwise the server default is returned.
	 */
	void setProject(Project projectName);

	/**
	 * Set a list of projects so various request operations will work correctly.
	 * 
	 * @param projectName if set then all entry queries will only iterate entries on the Projects
	 *        Otherwise the server default is returned.
	 */
	void setProjects(Project[] projectName);

	/**
	 * Set the target user. for views such as the user profile view, or the synchronization view
	 * 
	 * @param targetUser a User object representing the target user of the user-specific view
	 */
	void setTargetUser(User targetUser);

	/**
	 * Set whether to deactivate / reactivate any previously submitted search. This is used if for
	 * example a search was performed and the user has later decided to browse results in some other
	 * way, such as browsing by month in a calendar. It is also used for toggling back into search
	 * mode.
	 * 
	 * @param sfg Whether or not the previous search should still be used.
	 */
	void setSearchActive(boolean sfg);

	/**
	 * Convenience method to disable the search-ness of this JournalRequest.
	 */
	default void deactivateSearch()
	{
		// Only clears the active flag. The search expression stays set, so setSearchActive(true)
		// can restore it.
		setSearchActive(false);
	}

	/**
	 * Set a search for full text search and server-provided filters. In addition to full text terms
	 * and boolean operations, tag text can be added by using field markup such as
	 * "projectname:myproject".
	 * 
	 * WARNING: setting a SearchExpression object will make the setSearchActive boolean true. you
	 * should clear the search first to make it deactivated otherwise
	 * 
	 * @param search A well-formed search expression.
	 */
	void setSearch(SearchExpression search);

	/**
	 * In case none of the outstanding operations were a search, then this function logically ANDs
	 * the current search with the supplied argument. In case the current is a disjunction, we place
	 * the current expression in brackets.
	 * <br>
	 * If the current SearchBuilder is not set then this function will just set the current search
	 * (as would {@link #setSearch(SearchExpression)}.
	 * 
	 * @param search Search expression
	 */
	@Beta
	void addConjunctionOrSetSearch(SearchExpression search);

	/**
	 * In case none of the outstanding operations were a search, then this function logically ORs the
	 * current search with the supplied argument. In case the current is a conjunction, we place the
	 * current expression in brackets.
	 * <br>
	 * If the current SearchBuilder is not set then this function will just set the current search
	 * (as would {@link #setSearch(SearchExpression)}.
	 * 
	 * @param search Search expression
	 */
	@Beta
	void addDisjunctionOrSetSearch(SearchExpression search);

	/**
	 * Set a search highlighter to control text markup on entry titles and documents after
	 * submitting a full text search. The strings provided will be appended/prepended to matching
	 * markup and search terms.
	 * 
	 * @param highlighter Set to null to revert to the default highlighter
	 */
	void setSearchHighlighter(SearchResultHighlighter highlighter);

	/**
	 * Set the volume usually by convention, the following amounts will be returned to the user: 0 -
	 * title, username, timestamp 1 - Above + root, parent etc. labels, physical/logical attachments,
	 * projectname, tag:textwithoutattr, approved etc. 2 - Above + dimensions, attr in tag +
	 * lastModified etc. 3 - Above + content (or preferences if 'preferences' supplied as an
	 * argument)
	 * 
	 * @param volume The volume level to fetch.
	 */
	void setVolume(char volume);

	/**
	 * Set minimum number of results to return.
	 * 
	 * @param minResults Set 0 to return all results.
	 */
	void setMinResults(int minResults);

	/**
	 * Set maximum number of results to get.
	 * 
	 * @param maxResults Set 0 to return all results.
	 */
	void setMaxResults(int maxResults);

	/**
	 * Set a maximum number of results that <i>should</i> be gathered for consideration. This bound
	 * may not be honored in all cases; for example if other parameters (such as number of results
	 * above) are sufficient to exceed this number.
	 *
	 * @param count the maximum number of result to gather. Set to 0 to return all results.
	 */
	@Beta
	void setSuggestedMaxCandidateResults(int count);

	/**
	 * Set the offset to the first result to return.
	 * 
	 * @param index Set to 0 to start with first result.
	 */
	void setResultsOffset(int index);

	/**
	 * Set the format to return entries in by the server.
	 * 
	 * @param formatId Format id to set.
	 */
	void setEntryFormat(EntryFormat formatId);

	/**
	 * Set the transformation to perform on the content.
	 * 
	 * @param renderId Name of the transformation to perform.
	 */
	void setRenderer(String renderId);

	/**
	 * Set the maximum dimensions to allow for downsized images.
	 * 
	 * @param pixels Dimensions to downsize to.
	 */
	void setMaximumImageDimensions(Dimensions<Integer> pixels);

	/**
	 * Set the HTML alignment to use for images, if supported by renderer.
	 * 
	 * @param htmlAlignment Alignment to use.
	 */
	void setImageAlign(String htmlAlignment);

	/**
	 * Modify all links so they just include their link text.
	 * 
	 * @param enable Set to true to enable all links.
	 */
	void setShowLinks(boolean enable);

	/**
	 * Modify all images so they just include their alt-text.
	 * 
	 * @param enable Set to true to enable all images.
	 */
	void setShowImages(boolean enable);

	/**
	 * Modify all media objects so they just include a link.
	 * 
	 * @param enable Set to true to enable media.
	 */
	void setShowMedia(boolean enable);

	/**
	 * Modify all links so that they are fully-qualified with server URL.
	 * 
	 * @param enable Set to true to enable
	 */
	void setFullyQualifyLinks(boolean enable);

	/**
	 * Set the sort order to apply to the request. The values for this parameter are dependent on
	 * the type of items being returned. For example, for {@code EntryIterator}s this sets the
	 * default entry sort order (see {@code Entry.SORT_ORDER_*}.
	 * 
	 * @param sortOrder the sort order. For entries see {@code Entry.SORT_ORDER_*}
	 */
	void setSortOrder(int sortOrder);

	/**
	 * Constrain the results to within this url range (nested structure). If there is already a url
	 * specified on the journalrequest, it will be replaced by the supplied url.
	 * 
	 * @param pageUrl Any url to use as a boundary. may be null.
	 */
	void setUrl(CTractionUrl pageUrl);

	/**
	 * Constrain the results to within this url range (nested structure). If there is already a url
	 * specified on the journalrequest, it will be replaced by the supplied url.
	 * 
	 * @param pageUrl Any url to use as a boundary. may be null.
	 * @param includeRoot If true, include the root entry matching the specified URL, otherwise
	 *        exclude.
	 */
	void setUrl(CTractionUrl pageUrl, boolean includeRoot);

	/**
	 * Set the comment volume that should be applied to root and parent views.
	 * 
	 * @param commentVolumeId The volume level to fetch.
	 */
	void setCommentVolume(char commentVolumeId);

	/**
	 * Sets whether threads whose root entry is inactive are included when retrieving entry threads.
	 */
	void setIncludeInactiveThreadRoots(boolean includeInactiveRoots);

	/**
	 * Sets whether the results to be returned are unpublished drafts which should be marked
	 * as such when including in an {@link EntryIterator}.
	 *
	 * @param previewMode a flag indicating whether the iterator which results from this
	 *   JournalRequest will be a preview iterator, indicating draft articles publicly
	 *   hidden.
	 */
	void setDraftPreviewMode(boolean previewMode);

	/**
	 * Sets whether to return articles that were delivered in the past but are now hidden.
	 *
	 * @param includeHiddenArticles A flag indicating whether results from delivery-hidden articles
	 *   may be returned.
	 */
	void setIncludeHiddenArticles(boolean includeHiddenArticles);

	void setIncludeGlobalScope(boolean includeGlobalScope);

	void setLastResultId(String lastId);

	void setHadMoreResults(boolean wereMoreAvailable);

	void setPreviousChunkLastResultId(String lastId);

	/**
	 * Sets the types that should be considered by the Search Engine in the run of this request.
	 * @param names a collection of IndexEntryType names
	 */
	void setRequestedIndexEntryTypeNames(Collection<String> names);

	/**
	 * Sets the IndexEntryTypes that should be considered by the Search Engine in the run of
	 * this request.
	 *
	 * @param types a collection of IndexEntryType objects
	 */
	void setRequestedIndexEntryTypes(Collection<IndexEntryType> types);

	void setRequestedAuthors(Collection<User> authors);

	/**
	 * Pass NO_FILTERS to apply no author or entry type restriction.
	 */
	void setFilters(FilterProvider filters);

	void setTargetSections(List<Section> sections);

	/**
	 * Limits search results to exclude the ones specified by QIDs. This is used to prevent
	 * retrieving the same set while paging, for example
	 */
	void setEntriesToSkip(Set<TractionId> entriesToSkip);

	/**
	 * Allows a custom sort to be applied on this request.
	 *
	 * @param sortOrder A comparator to pass to the Entry iterator
	 */
	void setCustomSortOrder(Comparator<? super Entry> sortOrder);

	/**
	 * Allows a custom filter to be applied on this request.
	 *
	 * @param filter A Predicate to test the entry for filtering
	 */
	void setCustomFilter(Predicate<? super Entry> filter);

	/**
	 * Add a filter in case none of the outstanding operations were a filter, then this function
	 * logically ANDs the current filter with the supplied argument. In case the current is a
	 * disjunction, we place the current predicate in brackets.
	 * <br>
	 * If the current Predicate is not set then this function will just set the current filter
	 * (as would {@link #setCustomFilter(Predicate)}.
	 * <br>
	 *
	 * @param filter A Predicate to test the entry for filtering
	 */
	void addConjunctionOrSetCustomFilter(Predicate<? super Entry> filter);

	/**
	 * Add a filter in case none of the outstanding operations were a filter, then this function
	 * logically ORs the current filter with the supplied argument. In case the current is a
	 * conjunction, we place the current predicate in brackets.
	 * <br>
	 * If the current Predicate is not set then this function will just set the current filter
	 * (as would {@link #setCustomFilter(Predicate)}.
	 * <br>
	 *
	 * @param filter A Predicate to test the entry for filtering
	 */
	void addDisjunctionOrSetCustomFilter(Predicate<? super Entry> filter);

	/** Set the default SnippetSize to be used by Documents derived from the Journal that serves these results. */
	void setDefaultSnippetSize(SnippetSize snippetSize);

	/**
	 * @param listContext the list context to configure the search from. Set to null to use none.
	 */
	@Beta
	void setList(ListContext listContext);

	/**
	 * @param context the {@code UnifiedSearchFindContext} to apply to this {@code JournalRequest}. Set to null to use
	 * none.
	 */
	@Beta
	void setUnifiedSearchFindContext(UnifiedSearchFindContext<?> context);
}
