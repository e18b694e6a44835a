/*
 * Loops over the filters of a search engine's current query result and publishes each one into the
 * scope. Each filter is stored as an object keyed by the engine's name, and its value and type are
 * stored as variables, so nested tags can read the current filter back. Variable names nest
 * "query" and "filter" under either the shared "searchengine" namespace or the engine's name. The
 * double write lets pages refer to a filter generically or per engine.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery;

import java.util.Iterator;

public final class SearchQueryFiltersTag
    extends IteratorLoopTag<SearchQuery.Filter, SearchQueryFiltersTag.SearchQueryFilterProvider>
{
    public static final class SearchQueryFilterProvider
        implements Iterable<SearchQuery.Filter>
    {
        private final SearchEngine<?, ?> engine;

        private final SearchQuery<?, ?> query;

        public SearchQueryFilterProvider( SearchEngine<?, ?> engine, SearchQuery<?, ?> query )
        {
            this.engine = engine;
            this.query = query;
        }

        /**
         * Reads query.getFilters() each time iteration starts rather than keeping a copy.
         */
        @Override
        public Iterator<SearchQuery.Filter> iterator()
        {
            return query.getFilters().iterator();
        }

        public final SearchEngine<?, ?> getEngine()
        {
            return engine;
        }
    }

    private static final String VAR_FILTER = "current.SearchQuery.Filter";

    public static final String VAR_NS_SEARCH_ENGINE = "searchengine";

    private static final String VAR_VALUE = "value";

    private static final String VAR_TYPE = "type";

    /**
     * The same value goes under two names: the shared namespace holds the most recently written
     * engine's value, while each engine also keeps its own copy.
     */
    public static final void setQueryFilterTagVariable(
        Scope scope,
        SearchEngine<?, ?> engine,
        String tagName,
        String value )
    {
        scope.setVariable( queryFilterTagVariableName(
            VAR_NS_SEARCH_ENGINE, tagName ), value );
        scope.setVariable( queryFilterTagVariableName(
            engine.getName(), tagName ), value );
    }

    /**
     * Joins tagNs, then "query" and "filter", then tagName, passing '.' as the separator to each
     * ns call.
     */
    public static final String queryFilterTagVariableName(
        String tagNs,
        String tagName )
    {
        return SimplePropertyNameMapper.ns(
            SimplePropertyNameMapper.ns(
                tagNs,
                SimplePropertyNameMapper.ns(
                    "query",
                    "filter", '.' ), '.' ), tagName, '.' );
    }

    /**
     * A null engine gives null instead of failing. Otherwise this reads back the object stored by
     * setCurrentFilter under the engine-name key.
     */
    public static final SearchQuery.Filter
        getCurrentFilter( Scope scope, SearchEngine<?, ?> engine )
    {
        if ( engine == null )
        {
            return null;
        }

        return scope.getVariable(
            SimplePropertyNameMapper.ns(
                engine.getName(),
                VAR_FILTER, '.' ),
            SearchQuery.Filter.class );
    }

    /**
     * Stores the filter object first, then its value string and its numeric type code as text.
     * Engine and filter must not be null.
     */
    public static final void setCurrentFilter(
        Scope scope,
        SearchEngine<?, ?> engine,
        SearchQuery.Filter filter )
    {
        scope.setVariable(
            SimplePropertyNameMapper.ns(
                engine.getName(),
                VAR_FILTER, '.' ),
            filter );
        setQueryFilterTagVariable( scope, engine, VAR_VALUE, filter.getFilter() );
        setQueryFilterTagVariable( scope, engine, VAR_TYPE,
            NativeTypeConversion.intToString( filter.getType().value ) );
    }

    @Override
    protected final SearchQueryFilterProvider getValues( Scope scope, Scope localScope )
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

        // Without a current query result there is nothing to loop over, so a warning is logged and
        // no values are returned.
        QueryResult<?, ?> result = engine.getCurrentQueryResult( scope );
        if ( result == null )
        {
            logMissingObjectWarning( scope, QueryResult.class );

            return null;
        }

        return new SearchQueryFilterProvider(
            engine,
            result.getQuery() );
    }

    @Override
    protected void modifyScope( Scope scope, SearchQueryFilterProvider values,
        SearchQuery.Filter filter, int loopCounter )
    {
        setCurrentFilter( scope, values.getEngine(), filter );
    }
}
