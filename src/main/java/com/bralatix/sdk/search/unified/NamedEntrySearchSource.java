package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.NamedEntry;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.iter.CollectionUnifiedSearchResultIterator;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Search source for named entries, matched by page name with a trailing wildcard.
 * 
 */
public final class NamedEntrySearchSource extends UnifiedSearchSource<NamedEntry> {
	
	/**
	 * Binds one journal request into a loader, so every page name in a search is resolved with the
	 * same request.
	 */
	private static final Function<PageName, NamedEntry> getNamedEntryLoader(final CJournalRequest jrequest) {
		return name -> getEntryForResult(jrequest, name);
	}

	private static final NamedEntry getEntryForResult(final CJournalRequest jrequest, final PageName name) {
		try {
			// Auth or journal failures are logged and give null; the caller skips that name rather
			// than failing the whole search.
			return name.getNamedEntry(jrequest);
		} catch (AuthenticationException | JournalException e) {
			Debug.logWarning(Debug.unifiedsearch, e, "Failed to load an entry for " + name);
			return null;			
		}
	}

	private final class NamedEntrySearchResult extends AbstractUnifiedSearchResult<NamedEntry> {

		private NamedEntrySearchResult(NamedEntry namedEntry, ScoredHit scoredHit) {
			super(DocumentUnifiedSearchResultUtil.getNamedObject(namedEntry), scoredHit);
		}
		
		/**
		 * Adds project qualifier for toString.
		 */
		@Override
		public final String toString() {
			// Renders as "name ('project:current'): hit", with "*" when the page name has no
			// project.
			PageName name = this.getObject().getName();
			StringBuilder ret = new StringBuilder();
			ret.append(this.getName()).append(" ('").append(
					Objects.toString(PageNameState.getProjectName(name), "*")).append(':').append(name.getCurrentName()).append("'): ")
					.append(this.getScoredHit());
			return ret.toString();
		}
		
		@Override
		public final UnifiedSearchSource<? super NamedEntry> getSource() {
			return NamedEntrySearchSource.this;
		}

		@Override
		public final String getUrl(final Context context, final TractionUrlGenerator urlgen) {
			return this.getObject().getTitleURL(urlgen);
		}
		
		@Override
		public final void modifyScope(final Scope scope) {
			// The scope is pointed at this entry as current entry, document and page name, so
			// scope-based expressions see the hit.
			final NamedEntry entry = this.getObject();
			scope.setCurrentEntry(entry);
			Entries.setCurrentDocument(scope, entry);
			scope.setCurrent(PageName.class, entry.getName());
		}
	}

	public NamedEntrySearchSource(Configuration config) {
		super(config);
	}

	@Override
	public final Class<NamedEntry> getResultType() {
		return NamedEntry.class;
	}
	
	/**
	 * <ul>
	 * <li>If the query text is reduced to an empty string after normalizing and trimming white space, then assigned page names up to the max results limit are retrieved.</li>
	 * <li>Otherwise a trailing wildcard is appended to the query text, if not already present, and page names are searched with it.</li>
	 * <li>Entries are filtered by the other query parameters, scored, and entries with a zero score are dropped.</li>
	 * </ul>
	 */
	@Override
	protected final Iterator<UnifiedSearchResult<? extends NamedEntry>> find(final UnifiedSearchFindContext<NamedEntry> findContext) {
		final UnifiedSearchQuery query = findContext.getQuery();
		String useQueryText = query.getText();
		// Null text becomes empty before normalizing; whitespace-only text then counts as no
		// query.
		useQueryText = StringUtil.collapseAndNormalizeWhitespace(StringUtils.defaultString(useQueryText), true);
		if (useQueryText.isEmpty()) {
			useQueryText = null;
		}
		else if (!useQueryText.endsWith("*")) {
			// A trailing wildcard makes the text a prefix match, e.g. "road map" becomes "road
			// map*"; text already ending in "*" is left as is.
			useQueryText = useQueryText + "*";
		}
		final Context context = query.getContext();
		// Insertion order keeps the journal's order until the sort below, which decides the final
		// order.
		final Set<NamedEntrySearchResult> resultSet = new LinkedHashSet<>();
		final Set<Long> alreadySeenFqids = new HashSet<>();
		
		final JournalRequest jreq = context.createCleanJournalRequest();
		PageNameIterator names;
		if (useQueryText == null) {
			// no query - retrieve all
			jreq.setMaxResults(query.getMaxResults());   //  limit the results this early
			// Only the no-query branch sets the limit and sort order here, before retrieval.
			jreq.setSortOrder(0);
			names = context.getJournal().getAssignedPageNames(jreq);
		}
		else {
			// get more than we need, in case we filter some out below
			names = context.getJournal().findPageNames(jreq, useQueryText, query.getMaxResults() * 5, true, true);
		}

		final EntryQueryJournalRequestModifications mods = EntryQueryJournalRequestModifications.createInstance(
				findContext, AbstractEntrySearchSource.GeneralParameters.createInstance(findContext));
		
		// Set after retrieval, so it affects only the filter predicate built next, not the name
		// lookup.
		jreq.setSuggestedMaxCandidateResults(mods.getSuggestedMaxCandidateResults());
		
		final Predicate<Entry> matcher = mods.getFilterProvider().asEntryPredicate(jreq);
			
		// Entries load through a fresh request, apart from the one carrying limits and filter
		// settings.
		final Function<PageName, NamedEntry> toNamedEntry = getNamedEntryLoader(context.createCleanJournalRequest());
		
		while (names.hasNext()) {
			PageName name = names.next();
			// Several page names can resolve to the same entry; only the first name per fqid is
			// kept.
			if (!alreadySeenFqids.add(name.getTractionId().getFqid())) {
				continue;
			}
			
			NamedEntry entry = toNamedEntry.apply(name);
			if (entry == null) {
				continue;
			}
			
			// filter by other parameters first, to avoid scoring entries we don't care about
			if (matcher != null && !matcher.test(entry)) {
				continue;
			}					
			
			final ScoredHit hit = findContext.createScoredHit(entry);
			
			// filter out 0 scores immediately as we shouldn't even consider returning it
			if (hit.getScore() == 0) {
				continue;
			}					
			
			resultSet.add(new NamedEntrySearchResult(entry, hit));
		}
		
		// Results are copied to a list because the default sort needs one; the limit is applied
		// only afterwards.
		final List<NamedEntrySearchResult> results = new ArrayList<>(resultSet);
		
		// sort by scores
		defaultSort(results);
		
		// The iterator returns at most the query limit from the sorted list.
		return new CollectionUnifiedSearchResultIterator<>(results, query.getMaxResults());
		
	}

	@Override
	public final UnifiedSearchResult<NamedEntry> createSyntheticResult(final UnifiedSearchQuery query,
			final NamedEntry entry) {
		// Synthetic results are scored with the same default provider as find, so their scores
		// compare with found results.
		Objects.requireNonNull(query, "UnifiedSearchQuery");
		Objects.requireNonNull(entry, "NamedEntry");
		return new NamedEntrySearchResult(entry, 
				ScoredHitProviders.getDefaultNamedEntryHitProvider(query, getSourceQueryProperties(query)).apply(entry));
	}

	@Override
	protected Function<? super NamedEntry, ScoredHit> createScoredHitProvider(
			UnifiedSearchFindContext<NamedEntry> findContext) {
		return ScoredHitProviders.getDefaultNamedEntryHitProvider(findContext.getQuery(), 
				findContext.getSourceQueryProperties());
	}

	@Override
	protected UnifiedSearchResult<? extends NamedEntry> createResult(
			UnifiedSearchFindContext<NamedEntry> findContext,
			NamedEntry entry, 
			ScoredHit hit) {
		return new NamedEntrySearchResult(entry, hit);
	}
}
