/*
 * Finds individual items by running an entry search restricted to item content and then walking
 * the items of each matching entry. get marks the entries props for items, builds the entry search
 * from the derived entry parameters, and keeps the query text and the item limit. allMatches pulls
 * raw entries in the order the search returns them and collects item details until the limit is
 * met. Snippets come straight from the search when the first entry reports an active search,
 * otherwise from a highlighter built over the query text.
 */
package com.bralatix.gwt.traction.server;

import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.ItemDetails;
import com.bralatix.gwt.traction.client.rpc.query.ItemQueryOptions;
import com.bralatix.gwt.traction.client.rpc.query.ItemQueryParameters;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.util.NativeFulltextSearchUtil;
import com.bralatix.sdk.util.SearchResultHighlighter;
import com.bralatix.sdk.util.StandardSearchResultHighlighter;
import com.bralatix.sdk.util.StandardSnippetSize;
import com.bralatix.sdk.util.TextFormat;
import com.bralatix.sdk.util.meter.Meter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public final class FindItems implements GwtUnifiedSearch<Item,ItemDetails,ItemQueryParameters,ItemQueryOptions> {

	/**
	 * Static options with metering attached, shared by every snippet the highlighter builds.
	 */
	private static final SearchResultHighlighter.Options ITEM_SNIPPET_OPTIONS = SearchResultHighlighter.SimpleStaticOptions.createInstanceWithMetering(false, true, Meter.snippetItemHighlight, Meter.snippetItemNoHighlight);

	public static final FindItems get(Context context, ItemQueryParameters params) {
		// items are searched through the entries source
		params.props.put("entries", "items", "true");
		// Set before the entry parameters are derived so the entry search sees them; entries_scope
		// then resolves to item through the first-field rule of the base property class. The
		// caller's params object is changed as a side effect.
		params.props.put("entries", "scope", "item");
		return new FindItems(params, FindEntries.get(context, params.asEntryQueryParameters()), params.text, params.options.maxResults);
	}

	private final ItemQueryParameters params;
	private final FindEntries findEntries;
	private final String queryText;
	private final int maxResults;

	private FindItems(final ItemQueryParameters params, FindEntries findEntries, String queryText, final int maxResults) {
		this.params = params;
		this.findEntries = findEntries;
		this.queryText = queryText;
		this.maxResults = maxResults;
	}

	@Override
	public final Iterator<ItemDetails> allMatches() {
		// goal is to find top ranked entries, aggregating item results,
		// stopping when maximum items are populated. As the items are nested
		// in entries they must be accessed programmatically
		final Iterator<Entry> entries = findEntries.allMatchesRaw();

		List<ItemDetails> results = new ArrayList<>();
		if(entries.hasNext()) {
			Entry first = entries.next();
			// The first entry's journal request decides, for the whole search, whether snippets
			// come from the search itself and whether non-hit items are skipped.
			final boolean searchActive = first.getJournalRequest().getSearchActive();
			final Function<? super Item,String> itemSnippetProvider = getItemSnippetProvider(searchActive);

			// The first entry is added without a limit check because results is still empty. With
			// a maxResults of zero or less, one item is still added before addItemResults stops.
			addItemResults(first, itemSnippetProvider, results, searchActive);

			// Entries are read until the list holds maxResults items or they run out, so the
			// entry-level cap and this item cap are separate.
			while(entries.hasNext() && !isFull(results)) {
				addItemResults(entries.next(), itemSnippetProvider, results, searchActive);
			}
		}
		return results.iterator();
	}

	@Override
	public final UnifiedSearchQuery getQuery() {
		// merely delegate to entry search
		return findEntries.getQuery();
	}

	@Override
	public final Function<? super UnifiedSearchResult<? extends Item>, ? extends ItemDetails> getResultToGwtObject() {
		return result -> {
			final Item item = result.getObject();
			ItemDetails itemDetails = RpcFactory.createItemDetails(item);
			// The search-active flag and snippet provider are worked out for each result here, so
			// a new highlighter is built for every item when the search is inactive.
			final boolean searchActive = item.getEntry().getJournalRequest().getSearchActive();
			itemDetails.setDisplayHtml( getItemSnippetProvider(searchActive).apply(item));
			return itemDetails;
		};
	}

	@Override
	public final ItemQueryParameters getOriginalParameters() {
		return params;
	}

	private final Function<? super Item,String> getItemSnippetProvider(boolean searchActive) {
		if(searchActive) {
			return Item::getSnippet;
		}
		return getHighlighterItemSnippetProvider();
	}

	private final void addItemResults(Entry entry, Function<? super Item,String> itemSnippetProvider, List<ItemDetails> results, boolean searchActive) {
		ItemIterator items = entry.getItems();
		while(items.hasNext()) {
			Item item = items.next();
			// With an active search only items flagged as hits are kept; otherwise every item is a
			// candidate, subject to the snippet check below.
			if(searchActive && !item.isSearchHit()) {
				// only return the matching items
				continue;
			}

			final String snippet = itemSnippetProvider.apply(item);
			// items without a snippet are left out of the results
			if(StringUtils.isBlank(snippet)) {
				continue;
			}
			ItemDetails itemDetails = RpcFactory.createItemDetails(item);
			itemDetails.setDisplayHtml(snippet);
			results.add(itemDetails);
			// Checked after each add so that, for a positive limit, the list never exceeds
			// maxResults and the caller's loop sees it as full.
			if(isFull(results)) {
				break;
			}
		}
	}

	private final Function<Item,String> getHighlighterItemSnippetProvider() {
		// The query text is split into terms with prefix wildcards, and the highlighter marks them
		// in medium-sized HTML snippets joined by an ellipsis separator.
		List<String> terms = NativeFulltextSearchUtil.getQueryPartsFromFulltextQuery(queryText, SearchQuery.WildcardMode.PREFIX);
		SearchResultHighlighter highlighter = StandardSearchResultHighlighter.createInstance(terms, SearchResultHighlighter.getDefaultSearchTermHighlighter(TextFormat.HTML), StandardSnippetSize.MEDIUM, " ... ");
		return item -> item.getSnippet(highlighter, TextFormat.HTML, ITEM_SNIPPET_OPTIONS);
	}

	private final boolean isFull(Collection<?> results) {
		if(results.size() >= this.maxResults) {
			return true;
		}
		return false;
	}

}
