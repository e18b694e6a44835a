/*
 * Finds named entries (page names) that match the query text. With no text it lists all assigned
 * names instead. Each candidate name is deduplicated by fqid, loaded, checked against the
 * request's filter predicate, and scored; names that fail any step are skipped. The survivors are
 * sorted by the default order and returned through an iterator capped at the query's maximum
 * result count. The same default hit provider scores synthetic results, so they rank like found
 * ones.
 */
package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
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
import com.bralatix.sdk.query.tag.PageNameTag;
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
 * Search source implementing a search for named entries using the "unified search" logic.
 *
 */
public final class NamedEntrySearchSource extends UnifiedSearchSource<NamedEntry> {

	/**
	 * Each name is loaded through the same clean request. The loader returns null instead of
	 * throwing, so the caller can skip names that cannot be loaded.
	 */
	private static final Function<PageName, NamedEntry> getNamedEntryLoader(final CJournalRequest jrequest) {
		return name -> getEntryForResult(jrequest, name);
	}

	/**
	 * Authentication and journal failures are logged and turned into null.
	 */
	private static final NamedEntry getEntryForResult(CJournalRequest jrequest, PageName name) {
		try {
			return name.getNamedEntry(jrequest);
		} catch (AuthenticationException | JournalException e) {
			Debug.logWarning(Debug.unifiedsearch, e, "Failed to load an entry for " + name);
			return null;
		}
	}

	@Override
	public final Class<NamedEntry> getResultType() {
		return NamedEntry.class;
	}

	@Override
	protected final Iterator<UnifiedSearchResult<? extends NamedEntry>> find(UnifiedSearchFindContext<NamedEntry> findContext) {
		final UnifiedSearchQuery query = findContext.getQuery();

		// First, make sure to handle the case of no search text at all, which we expect to look up all named entries.
		String useQueryText = query.getText();
		// A null text becomes an empty string, and whitespace is collapsed and normalized, so text
		// that is only whitespace counts as no text.
		useQueryText = StringUtil.collapseAndNormalizeWhitespace(StringUtils.defaultString(useQueryText), true);
		if (useQueryText.isEmpty()) {
			useQueryText = null;
		} else {
			// If we are going to do a truncated name lookup on each word individually, we may as well add a wildcard on the end to match any number of additional characters.
			if (!useQueryText.endsWith("*")) {
				// A trailing "*" is appended once, so "foo bar" becomes "foo bar*" and "foo*"
				// stays as it is.
				useQueryText += "*";
			}
		}

		final Context context = query.getContext();

		Set<NamedEntrySearchResult> resultSet = new LinkedHashSet<>();
		Set<Long> alreadySeenFqids = new HashSet<>();
		final JournalRequest jreq;
		final PageNameIterator names;

		jreq = context.createCleanJournalRequest();
		// With no text, assigned names are listed using sort order 0 and capped at the query's
		// maximum.
		if (useQueryText == null) {
			jreq.setMaxResults(query.getMaxResults());
			jreq.setSortOrder(0);
			names = context.getJournal().getAssignedPageNames(jreq);
		} else {
			// A text lookup asks for five times the maximum, because later filtering and zero
			// scores can discard candidates. A maximum of 10 fetches up to 50 names.
			names = context.getJournal().findPageNames(jreq, useQueryText, query.getMaxResults() * 5, true, true);
		}

		final EntryQueryJournalRequestModifications mods = EntryQueryJournalRequestModifications.createInstance(findContext, AbstractEntrySearchSource.GeneralParameters.createInstance(findContext));
		// Tell the request how many candidate results the filter below is expected to need.
		jreq.setSuggestedMaxCandidateResults(mods.getSuggestedMaxCandidateResults());
		// The predicate may be null, and a null predicate means no extra filtering.
		Predicate<Entry> matcher = mods.getFilterProvider().asEntryPredicate(jreq);

		// local lambda to do safe name access
		final Function<PageName, NamedEntry> toNamedEntry = getNamedEntryLoader(context.createCleanJournalRequest());

		while (names.hasNext()) {
			final PageName name = names.next();

			// Set.add returns false for an fqid already seen, so the same entry is handled only
			// once even if several names point to it.
			if (!alreadySeenFqids.add(name.getTractionId().getFqid())) {
				// we've seen this one already
				continue;
			}

			final NamedEntry entry = toNamedEntry.apply(name);
			if (entry == null) {
				continue;
			}

			// ok make sure we can see it
			if (matcher != null && !matcher.test(entry)) {
				continue;
			}

			ScoredHit hit = findContext.createScoredHit(entry);
			// A score of zero means no match happened.
			if (hit.getScore() == 0) {
				continue;
			}

			resultSet.add(new NamedEntrySearchResult(entry, hit));
		}
		// The LinkedHashSet order is replaced by defaultSort. The iterator then yields at most
		// getMaxResults entries.
		List<NamedEntrySearchResult> results = new ArrayList<>(resultSet);
		defaultSort(results);
		return new CollectionUnifiedSearchResultIterator<>(results, query.getMaxResults());
	}

	@Override
	public final UnifiedSearchResult<NamedEntry> createSyntheticResult(UnifiedSearchQuery query, NamedEntry entry) {
		// Both arguments are required. A null argument throws a NullPointerException naming the
		// missing argument.
		Objects.requireNonNull(query, "UnifiedSearchQuery");
		Objects.requireNonNull(entry, "NamedEntry");
		return new NamedEntrySearchResult(entry, ScoredHitProviders.getDefaultNamedEntryHitProvider(query, getSourceQueryProperties(query)).apply(entry));
	}

	@Override
	protected Function<? super NamedEntry, ScoredHit> createScoredHitProvider(UnifiedSearchFindContext<NamedEntry> findContext) {
		return ScoredHitProviders.getDefaultNamedEntryHitProvider(findContext.getQuery(), findContext.getSourceQueryProperties());
	}

	@Override
	protected UnifiedSearchResult<? extends NamedEntry> createResult(UnifiedSearchFindContext<NamedEntry> findContext, NamedEntry entry, ScoredHit hit) {
		return new NamedEntrySearchResult(entry, hit);
	}

	private final class NamedEntrySearchResult extends AbstractUnifiedSearchResult<NamedEntry> {

		private NamedEntrySearchResult(NamedEntry namedEntry, ScoredHit scoredHit) {
			super(DocumentUnifiedSearchResultUtil.getNamedObject(namedEntry), scoredHit);
		}

		@Override
		public final String toString() {
			// The output looks like name ('project:currentName'): hit, with "*" in place of a null
			// project name.
			PageName name = getObject().getName();

			StringBuilder ret = new StringBuilder();
			ret.append(getName()).append(" ('");
			ret.append(Objects.toString(PageNameState.getProjectName(name), "*"));
			ret.append(':').append(name.getCurrentName()).append("'): ");
			ret.append(getScoredHit());
			return ret.toString();
		}

		@Override
		public final UnifiedSearchSource<? super NamedEntry> getSource() {
			return NamedEntrySearchSource.this;
		}

		@Override
		public final String getUrl(Context context, TractionUrlGenerator urlgen) {
			return getObject().getTitleURL(urlgen);
		}

		@Override
		public final void modifyScope(Scope scope) {
			// The entry is set as the scope's current entry, as its current document, and its name
			// as the current page name.
			final NamedEntry entry = getObject();
			scope.setCurrentEntry(entry);
			Entries.setCurrentDocument(scope, entry);
			PageNameTag.setCurrentPageName(scope, entry.getName());
		}

	}

}
