/*
 * Iterates over the filters of the current journal request's search. Each filter becomes the
 * scope's current SearchFilter, and its type is exposed as a scope variable for nested tags. A
 * request with no search, or a search without a filter set, yields a null source.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchFilterSet;

import java.util.Collections;
import java.util.List;

public final class SearchFiltersTag extends SimpleAbstractForeach<SearchFilter> {

    public SearchFiltersTag(
            Configuration               config) {
        super(config);
    }

    @Override
    public final List<SearchFilter> getSource(Scope scope) {
        SearchExpression search =
            scope.getCurrentJournalRequest().getSearch();
        if(search == null) {
            return null;
        }

        SearchFilterSet filters = search.getFilters();
        if (filters == null) {
            return null;
        }

        return Collections.unmodifiableList(filters.getFilters());
    }

    @Override
    protected final void modifyScope(
            Scope                       scope,
            SearchFilter                obj,
            int                         idx) {
        // The variable is overwritten on every iteration, so it holds the type of the filter being
        // processed.
        scope.setVariable("search.filter.type", obj.getType().toString());
    }

    @Override
    protected final void setCurrentObject(
            Scope                       scope,
            SearchFilter                obj) {
        scope.setCurrent(SearchFilter.class, obj);
    }
}
