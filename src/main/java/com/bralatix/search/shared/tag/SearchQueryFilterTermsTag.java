/*
 * Loops over the raw terms of the current Filter for a search engine, setting per-term variables
 * on each pass. getValues takes the engine named by the engine configuration property, or else the
 * current selected engine. It then reads the filter that SearchQueryFiltersTag.setCurrentFilter
 * stored for that engine. If either is missing, it logs a warning and returns null. Each term's
 * value, display name, field name and field display name are written in both the generic
 * searchengine namespace and the engine's own.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery.Filter;

import java.util.Iterator;
import java.util.List;

/**
 * Loops over the current {@link Filter}'s terms for the current
 * {@link SearchEngine} in scope.
 * 
 */
public final class SearchQueryFilterTermsTag extends IteratorLoopTag<String, SearchQueryFilterTermsTag.SearchQueryFilterTermProvider>
{
    /**
     * Provider for the terms of the current filter for iteration in a search query
     * filter terms loop.
     * 
     */
    public static final class SearchQueryFilterTermProvider implements Iterable<String>
    {
        private final SearchEngine engine;
        private final Filter filter;
        /**
         * Captured once when the provider is built; each iterator() call walks this same list.
         */
        private final List<String> terms;

        private SearchQueryFilterTermProvider(SearchEngine engine, Filter filter, List<String> terms)
        {
            this.engine = engine;
            this.filter = filter;
            this.terms = terms;
        }

        @Override
        public final Iterator<String> iterator()
        {
            return terms.iterator();
        }

        public final SearchEngine getEngine()
        {
            return engine;
        }

        public final Filter getFilter()
        {
            return filter;
        }
    }

    private static final String VAR_TERM = "term";
    /**
     * Each name sits under term, joined with a dot.
     */
    private static final String VAR_TERM_DISPLAY_NAME = SimplePropertyNameMapper.ns(VAR_TERM, "displayname", '.');
    private static final String VAR_TERM_FIELD_NAME = SimplePropertyNameMapper.ns(VAR_TERM, "fieldname", '.');
    private static final String VAR_TERM_FIELD_DISPLAY_NAME = SimplePropertyNameMapper.ns(VAR_TERM, "fielddisplayname", '.');

    public static final void setCurrentFilterTerm(Scope scope, SearchQueryFilterTermProvider values, String filterTerm, int loopCounter)
    {
        SearchEngine engine = values.getEngine();
        Filter filter = values.getFilter();

        SearchQueryFiltersTag.setQueryFilterTagVariable(scope, engine, VAR_TERM, filterTerm);
        // loopCounter is passed as the index into the filter's term data, so the names come from
        // the same position as filterTerm.
        SearchQueryFiltersTag.setQueryFilterTagVariable(scope, engine, VAR_TERM_DISPLAY_NAME, filter.getTermDisplayName(scope.getContext(), loopCounter));
        SearchQueryFiltersTag.setQueryFilterTagVariable(scope, engine, VAR_TERM_FIELD_NAME, filter.getTermFieldName(loopCounter));
        SearchQueryFiltersTag.setQueryFilterTagVariable(scope, engine, VAR_TERM_FIELD_DISPLAY_NAME, filter.getTermFieldDisplayName(loopCounter));
    }

    public SearchQueryFilterTermsTag(Configuration config)
    {
        super(config);
    }

    @Override
    protected final SearchQueryFilterTermProvider getValues(Scope scope, Scope localScope)
    {
        // Here engine is a configuration property; when it is blank, the current
        // SelectedSearchEngine is used instead.
        SearchEngine engine = SearchEngineTag.getNamedOrCurrentSearchEngine(scope, getConfiguration(), "engine");
        if (engine == null)
        {
            logMissingObjectWarning(scope, SearchEngine.class);
            return null;
        }
        Filter filter = SearchQueryFiltersTag.getCurrentFilter(scope, engine);
        if (filter == null)
        {
            logMissingObjectWarning(scope, Filter.class);
            return null;
        }
        return new SearchQueryFilterTermProvider(engine, filter, filter.getRawTerms());
    }

    @Override
    protected final void modifyScope(Scope scope, SearchQueryFilterTermProvider values, String filterTerm, int loopCounter)
    {
        setCurrentFilterTerm(scope, values, filterTerm, loopCounter);
    }
}
