/*
 * Loops over the filters of the current journal request's search, making each in turn the scope's
 * current SearchFilter and publishing its type as a scope variable.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchFilterSet;

import java.util.Arrays;
import java.util.List;

public final class SearchFiltersTag extends SimpleAbstractForeach<SearchFilter>
{

    @Override
    protected final List<SearchFilter> getSource(Scope scope)
    {
        final SearchExpression search = scope.getCurrentJournalRequest().getSearch();
        // A request with no search, or a search with no filter set, gives null rather than an
        // empty list.
        if (search == null) return null;
        final SearchFilterSet filters = search.getFilters();
        if (filters == null) return null;
        return Arrays.asList(filters.getFilters());
    }

    @Override
    protected final void modifyScope(Scope scope, SearchFilter filter, int loopCounter)
    {
        // The variable holds the filter type's string form; loopCounter is not used here.
        scope.setVariable("search.filter.type", filter.getType().toString());
    }

    @Override
    protected final void setCurrentObject(Scope scope, SearchFilter filter)
    {
        scope.setCurrent(SearchFilter.class, filter);
    }

}
