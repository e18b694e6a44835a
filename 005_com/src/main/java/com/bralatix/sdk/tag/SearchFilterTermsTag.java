/*
 * Feeds a foreach loop with the terms of the SearchFilter that an enclosing tag has made current
 * in the scope, then sets each term as the current SearchFilterTerm so nested tags can read it.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchFilterTerm;

import java.util.Arrays;
import java.util.List;

/**
 * Iterates the terms of a SearchFilter.
 *
 */
public final class SearchFilterTermsTag extends SimpleAbstractForeach<SearchFilterTerm> {

    @Override
    public final List<SearchFilterTerm> getSource(Scope scope) {
    	final SearchFilter filter = scope.getCurrent(SearchFilter.class);
    	// With no current filter, a warning is logged and null is returned instead of a list.
    	if (filter == null) {
    		logMissingObjectWarning(scope, SearchFilter.class);
    		return null;
    	}
    	else {
    		return Arrays.asList(filter.getFilterTerms());
    	}
    }

    @Override
	protected final void setCurrentObject(Scope scope, SearchFilterTerm term) {
        scope.setCurrent(SearchFilterTerm.class, term);
    }

}
