/*
 * Loops over the terms of the scope's current search filter, making each term in turn the scope's
 * current SearchFilterTerm through SimpleAbstractForeach.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchFilterTerm;

import java.util.Arrays;
import java.util.List;

public final class SearchFilterTermsTag extends SimpleAbstractForeach<SearchFilterTerm>
{

    @Override
    public final List<SearchFilterTerm> getSource(Scope scope)
    {
        SearchFilter filter = scope.getCurrent(SearchFilter.class);
        // With no enclosing filter, a warning is logged and null is returned instead of an empty
        // list.
        if (filter == null)
        {
            logMissingObjectWarning(scope, SearchFilter.class);
            return null;
        }
        // Arrays.asList wraps the filter's array as a fixed-size list in the same order.
        return Arrays.asList(filter.getFilterTerms());
    }

    @Override
    protected final void setCurrentObject(Scope scope, SearchFilterTerm term)
    {
        scope.setCurrent(SearchFilterTerm.class, term);
    }

}
