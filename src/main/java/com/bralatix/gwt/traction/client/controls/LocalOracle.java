/*
 * Suggests items from an in-memory list with no server call. Callers fill the list with addOption
 * and install providers with setup. Each query is then matched locally, and the matches are
 * reported through gotSuggestions. The search provider drives the matching, and the pair provider
 * supplies each result's display HTML and submitted value.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.SearchableStringsProvider;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;

/** A simple in-memory suggest oracle which does straight comparison for list matching.
 *
 * @param <T> The type of items.
 */
public final class LocalOracle<T> extends TractionSuggestOracle<T> {

    private SearchableStringsProvider<T> searchProvider;
    private DisplayValuePairProvider<T> pairProvider;

    private final ArrayList<T> options = new ArrayList<T>();

    /**
     * getResultName and getResultValue dereference pairProvider, so setup must run before any
     * result is rendered.
     */
    public void setup(SearchableStringsProvider<T> searchProvider, DisplayValuePairProvider<T> pairProvider) {
        this.searchProvider = searchProvider;
        this.pairProvider = pairProvider;
    }

    public void addOption(T option) {
        options.add(option);
    }

    /**
     * Returns the live list rather than a copy, so changes a caller makes here affect later
     * matches.
     */
    public ArrayList<T> getOptions() {
        return options;
    }

    @Override
    public void getSuggestions(String query, int count) {
        // Matching runs synchronously, so gotSuggestions fires before this method returns.
        ArrayList<T> matches = GwtUtil.findMatches(options,  searchProvider, query, count);
        gotSuggestions(query, matches);
    }

    @Override
    public String getResultName(String query, T result) {
        return pairProvider.getDisplayHtml(result);
    }

    @Override
    public String getResultValue(T result) {
        return pairProvider.getValue(result);
    }
}
