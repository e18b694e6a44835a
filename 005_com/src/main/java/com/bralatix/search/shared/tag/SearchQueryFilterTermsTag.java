/*
 * Loops over the raw terms of the search query filter currently stored in scope for an engine. For
 * each term it exposes the term and its display name, field name and field display name as page
 * variables. The engine comes from the "engine" configuration property or the scope's selection.
 * The filter is the one SearchQueryFiltersTag stored for that engine, so this loop depends on
 * running after that tag has set a current filter. A missing engine or filter logs a warning and
 * yields no values.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class SearchQueryFilterTermsTag
    extends IteratorLoopTag<String, SearchQueryFilterTermsTag.SearchQueryFilterTermProvider>
{
    /**
     * Keeps the engine and filter beside the term list so each loop step can fetch per-term
     * details by index.
     */
    public static final class SearchQueryFilterTermProvider
        implements Iterable<String>
    {
        private final SearchEngine<?, ?> engine;

        private final SearchQuery.Filter filter;

        private final List<String> terms;

        private SearchQueryFilterTermProvider(
            SearchEngine<?, ?> engine,
            SearchQuery.Filter filter,
            List<String> terms )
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

        public final SearchEngine<?, ?> getEngine()
        {
            return engine;
        }

        public final SearchQuery.Filter getFilter()
        {
            return filter;
        }
    }

    private static final String VAR_TERM = "term";

    /**
     * These three names are namespaced under VAR_TERM with a '.' separator, grouping the term's
     * details with the term itself.
     */
    private static final String VAR_TERM_DISPLAY_NAME =
        SimplePropertyNameMapper.ns( VAR_TERM, "displayname", '.' );

    private static final String VAR_TERM_FIELD_NAME =
        SimplePropertyNameMapper.ns( VAR_TERM, "fieldname", '.' );

    private static final String VAR_TERM_FIELD_DISPLAY_NAME =
        SimplePropertyNameMapper.ns( VAR_TERM, "fielddisplayname", '.' );

    /**
     * Each variable is written twice through setQueryFilterTagVariable, under the shared namespace
     * and under the engine's name. loopCounter is passed as the index to the filter's term
     * accessors, so it must match the term's position in getRawTerms.
     */
    public static final void setCurrentFilterTerm(
        Scope scope,
        SearchQueryFilterTermProvider values,
        String filterTerm,
        int loopCounter )
    {
        SearchEngine<?, ?> engine = values.getEngine();
        SearchQuery.Filter filter = values.getFilter();

        SearchQueryFiltersTag.setQueryFilterTagVariable( scope,
            engine, VAR_TERM, filterTerm );
        SearchQueryFiltersTag.setQueryFilterTagVariable( scope,
            engine, VAR_TERM_DISPLAY_NAME,
            filter.getTermDisplayName( scope.getContext(), loopCounter ) );
        SearchQueryFiltersTag.setQueryFilterTagVariable( scope,
            engine, VAR_TERM_FIELD_NAME, filter.getTermFieldName( loopCounter ) );
        SearchQueryFiltersTag.setQueryFilterTagVariable( scope,
            engine, VAR_TERM_FIELD_DISPLAY_NAME,
            filter.getTermFieldDisplayName( loopCounter ) );
    }

    @Override
    protected final SearchQueryFilterTermProvider
        getValues( Scope scope, Scope localScope )
    {
        SearchEngine<?, ?> engine =
            SearchEngineTag.getNamedOrCurrentSearchEngine(
                scope,
                getConfiguration(),
                "engine" );
        if ( engine == null )
        {
            logMissingObjectWarning( scope, SearchEngine.class );

            return null;
        }

        SearchQuery.Filter filter = SearchQueryFiltersTag
            .getCurrentFilter( scope, engine );
        if ( filter == null )
        {
            logMissingObjectWarning( scope, SearchQuery.Filter.class );

            return null;
        }

        // Arrays.asList iterates in array order, which keeps the loop counter aligned with the
        // term indexes used in setCurrentFilterTerm.
        return new SearchQueryFilterTermProvider(
            engine,
            filter,
            Arrays.asList( filter.getRawTerms() ) );
    }

    @Override
    protected final void modifyScope( Scope scope, SearchQueryFilterTermProvider values,
        String filterTerm, int loopCounter )
    {
        setCurrentFilterTerm( scope, values, filterTerm, loopCounter );
    }
}
