/*
 * Answers an item search by running the matching entry search and collecting items out of the
 * returned entries, turning each into an ItemDetails with an HTML snippet, up to the requested
 * maximum. The factory marks the query properties so the entry search is scoped to items, then
 * keeps the entry finder, the query text and the limit. allMatches pulls entries in order, reads
 * whether the backend search was active from the first entry's journal request, and picks one
 * snippet provider for the whole run. getResultToGwtObject converts a single result the same way,
 * but reads the flag from that item's own entry.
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
import com.bralatix.sdk.props.NativeTypeConversion;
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

public final class FindItems implements GwtUnifiedSearch<Item, ItemDetails, ItemQueryParameters, ItemQueryOptions> {
    /**
     * Shared by every search; the two meters record whether an item snippet came out highlighted
     * or not.
     */
    private static final SearchResultHighlighter.Options ITEM_SNIPPET_OPTIONS = SearchResultHighlighter.SimpleStaticOptions.createInstanceWithMetering(false, true, Meter.snippetItemHighlight, Meter.snippetItemNoHighlight);
    private final ItemQueryParameters params;
    private final FindEntries findEntries;
    private final String queryText;
    private final int maxResults;

    public static final FindItems get(Context context, ItemQueryParameters params) {
        // These properties must be set before asEntryQueryParameters is called, so that the entry
        // query it builds carries the items scope.
        params.props.put("entries", "items", NativeTypeConversion.booleanToString(true));
        params.props.put("entries", "scope", "items");
        return new FindItems(params, FindEntries.get(context, params.asEntryQueryParameters()), params.text, params.options.maxResults);
    }

    private FindItems(ItemQueryParameters params, FindEntries findEntries, String queryText, int maxResults) {
        this.params = params;
        this.findEntries = findEntries;
        this.queryText = queryText;
        this.maxResults = maxResults;
    }

    @Override
    public final Iterator<ItemDetails> allMatches() {
        final Iterator<Entry> entries = this.findEntries.allMatchesRaw();
        final List<ItemDetails> results = new ArrayList<>();
        // With no entries the result is empty and no snippet provider is built.
        if (entries.hasNext()) {
            final Entry first = entries.next();
            // The search-active flag of the first entry decides the filtering and snippet style
            // for every later entry too.
            final boolean searchActive = first.getJournalRequest()
                                              .getSearchActive();
            final Function<? super Item, String> itemSnippetProvider = getItemSnippetProvider(searchActive);
            addItemResults(first, itemSnippetProvider, results, searchActive);
            // The limit is checked between entries as well as inside addItemResults, so iteration
            // stops once the list is full; for example, with maxResults 3 and a first entry
            // holding five hits, three are added and no later entry is read.
            while (entries.hasNext() && !isFull(results)) {
                addItemResults(entries.next(), itemSnippetProvider, results, searchActive);
            }
        }
        return results.iterator();
    }

    @Override
    public final UnifiedSearchQuery getQuery() {
        return this.findEntries.getQuery();
    }

    @Override
    public final Function<? super UnifiedSearchResult<? extends Item>, ? extends ItemDetails> getResultToGwtObject(final Context context) {
        return result -> {
            final Item item = result.getObject();
            final ItemDetails itemDetails = RpcFactory.createItemDetails(item);
            final boolean searchActive = item.getEntry()
                                             .getJournalRequest()
                                             .getSearchActive();
            itemDetails.setDisplayHtml(getItemSnippetProvider(searchActive).apply(item));
            return itemDetails;
        };
    }

    @Override
    public final ItemQueryParameters getOriginalParameters() {
        return this.params;
    }

    /**
     * When the backend search ran, the item's own snippet is used as is; otherwise a highlighter
     * is built from the query text to mark the terms in HTML.
     */
    private final Function<? super Item, String> getItemSnippetProvider(final boolean searchActive) {
        if (searchActive) {
            return Item::getSnippet;
        } else {
            return getHighlighterItemSnippetProvider();
        }
    }

    private final void addItemResults(final Entry entry, final Function<? super Item, String> itemSnippetProvider, final List<ItemDetails> results, final boolean searchActive) {
        final ItemIterator items = entry.getItems();
        while (items.hasNext()) {
            final Item item = items.next();
            // Without an active search every item is considered; with one, only items flagged as
            // search hits.
            if (!searchActive || item.isSearchHit()) {
                final String snippet = itemSnippetProvider.apply(item);
                // Items whose snippet is blank are dropped and do not count toward the limit.
                if (!StringUtils.isBlank(snippet)) {
                    final ItemDetails itemDetails = RpcFactory.createItemDetails(item);
                    itemDetails.setDisplayHtml(snippet);
                    results.add(itemDetails);
                    // The check comes after the add, so at least one qualifying item is added even
                    // when maxResults is zero or less.
                    if (isFull(results)) {
                        return;
                    }
                }
            }
        }
    }

    private final Function<Item, String> getHighlighterItemSnippetProvider() {
        // The query text is split into terms with prefix wildcard handling; a new highlighter is
        // built on each call, and getResultToGwtObject makes that call once per result.
        final List<String> terms = NativeFulltextSearchUtil.getQueryPartsFromFulltextQuery(this.queryText, SearchQuery.WildcardMode.PREFIX);
        final SearchResultHighlighter highlighter = StandardSearchResultHighlighter.createInstance(terms, SearchResultHighlighter.getDefaultSearchTermHighlighter(TextFormat.HTML),
                StandardSnippetSize.MEDIUM, " ... ");
        return item -> item.getSnippet(highlighter, TextFormat.HTML, ITEM_SNIPPET_OPTIONS);
    }

    private final boolean isFull(Collection<?> results) {
        final boolean ret;
        final int size = results.size();
        // True once the list has reached maxResults; any limit of zero or less counts as full at
        // once.
        if (size >= this.maxResults) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }
}
