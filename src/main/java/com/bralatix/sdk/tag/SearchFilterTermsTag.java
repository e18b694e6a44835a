/*
 * Iterates over the terms of the SearchFilter that is current in the scope, making each term the
 * current SearchFilterTerm for the loop body. It depends on an enclosing tag having set a current
 * SearchFilter, as SearchFiltersTag does.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchFilterTerm;

import java.util.Collections;
import java.util.List;

public final class SearchFilterTermsTag
    extends SimpleAbstractForeach<SearchFilterTerm> {

    public SearchFilterTermsTag(
            Configuration               config) {
        super(config);
    }

    @Override
    public final List<SearchFilterTerm> getSource(Scope scope) {
        SearchFilter filter = scope.getCurrent(SearchFilter.class);
        // Without a current filter, a warning is logged and the source is null.
        if (filter == null) {
            logMissingObjectWarning(scope, SearchFilter.class);
            return null;
        }

        return Collections.unmodifiableList(filter.getFilterTerms());
    }

    @Override
    protected final void setCurrentObject(
            Scope                       scope,
            SearchFilterTerm            obj) {
        scope.setCurrent(SearchFilterTerm.class, obj);
    }
}
