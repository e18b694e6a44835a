package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.search.SearchQuery.Filter;

import java.util.Iterator;

/**
 * Loops over the current {@link SearchQuery}'s filters for a 
 * given {@link SearchEngine}.
 * 
 */
public final class SearchQueryFiltersTag extends IteratorLoopTag<Filter, SearchQueryFiltersTag.SearchQueryFilterProvider>
{
    /**
     * Provider of {@link Filter}s for a {@link SearchQuery} for a 
     * particular {@link SearchEngine}.
     * 
     */
    public static final class SearchQueryFilterProvider implements Iterable<Filter>
    {
        private final SearchEngine engine;
        private final SearchQuery<?, ?> query;

        public SearchQueryFilterProvider(SearchEngine engine, SearchQuery<?, ?> query)
        {
            this.engine = engine;
            this.query = query;
        }

        @Override
        public Iterator<Filter> iterator()
        {
            return query.getFilters().iterator();
        }

        public final SearchEngine getEngine()
        {
            return engine;
        }
    }

    private static final String VAR_FILTER = "current.SearchQuery.Filter";
    public static final String VAR_NS_SEARCH_ENGINE = "searchengine";
    private static final String VAR_VALUE = "value";
    private static final String VAR_TYPE = "type";

    /**
     * Sets a variable with the given name and value both in the generic
     * "searchengine" namespace and in the namespace of the given
     * {@link SearchEngine}.
     * 
     * @param scope the scope to set the variables in
     * @param engine the engine whose name is used as a namespace
     * @param tagName the variable name
     * @param value the variable value
     */
    public static final void setQueryFilterTagVariable(Scope scope, SearchEngine engine, String tagName, String value)
    {
        // Writing both names lets templates use the generic "searchengine" namespace or one that
        // is specific to the engine.
        scope.setVariable(queryFilterTagVariableName(VAR_NS_SEARCH_ENGINE, tagName), value);
        scope.setVariable(queryFilterTagVariableName(engine.getName(), tagName), value);
    }

    /**
     * Returns the name of a query filter variable in the given namespace,
     * in the form <code>tagNs.query.filter.tagName</code>.
     * 
     * @param tagNs the namespace
     * @param tagName the variable name
     * @return the full variable name
     */
    public static final String queryFilterTagVariableName(String tagNs, String tagName)
    {
        // Example: for namespace "searchengine" and tag "value", the name built is
        // "searchengine.query.filter.value".
        return SimplePropertyNameMapper.ns(SimplePropertyNameMapper.ns(tagNs, SimplePropertyNameMapper.ns("query", "filter", '.'), '.'), tagName, '.');
    }

    /**
     * Returns the current {@link Filter} in scope.
     * 
     * @param scope the scope to get the filter from.
     * @param engine the engine the filter belongs to.
     * @return the current {@link Filter} in scope, or <code>null</code> if
     *         <code>engine</code> is <code>null</code>.
     * @see #setCurrentFilter(Scope, SearchEngine, Filter)
     */
    public static final Filter getCurrentFilter(Scope scope, SearchEngine engine)
    {
        if (engine == null)
        {
            return null;
        }
        // The filter is stored per engine name, so nested loops over different engines do not
        // overwrite each other.
        return scope.getVariable(SimplePropertyNameMapper.ns(engine.getName(), VAR_FILTER, '.'), Filter.class);
    }

    /**
     * Sets the current {@link Filter} in scope.
     * 
     * @param scope the scope to set the filter in.
     * @param engine the engine the filter belongs to.
     * @param filter the filter to set as the current filter in scope.
     * @see #getCurrentFilter(Scope, SearchEngine)
     */
    public static final void setCurrentFilter(Scope scope, SearchEngine engine, Filter filter)
    {
        // The engine must not be null here, unlike in getCurrentFilter.
        scope.setVariable(SimplePropertyNameMapper.ns(engine.getName(), VAR_FILTER, '.'), filter);

        // Set the tag variables:
        setQueryFilterTagVariable(scope, engine, VAR_VALUE, filter.getFilter());
        // The type is published as the integer value of its enum, converted to a string.
        setQueryFilterTagVariable(scope, engine, VAR_TYPE, NativeTypeConversion.intToString(filter.getType().value));
    }

    public SearchQueryFiltersTag(Configuration config)
    {
        super(config);
    }

    @Override
    protected final SearchQueryFilterProvider getValues(Scope scope, Scope localScope)
    {
        SearchEngine engine = SearchEngineTag.getNamedOrCurrentSearchEngine(scope, getConfiguration(), "engine");
        if (engine == null)
        {
            logMissingObjectWarning(scope, SearchEngine.class);
            return null;
        }

        // Without a current query result there are no filters to loop over, and a warning is
        // logged.
        QueryResult<?, ?> result = engine.getCurrentQueryResult(scope);
        if (result == null)
        {
            logMissingObjectWarning(scope, QueryResult.class);
            return null;
        }
        return new SearchQueryFilterProvider(engine, result.getQuery());
    }

    @Override
    protected void modifyScope(Scope scope, SearchQueryFilterProvider values, Filter filter, int loopCounter)
    {
        setCurrentFilter(scope, values.getEngine(), filter);
    }
}
