package com.bralatix.sdk.tag;

import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchFilterSet;

import java.util.Arrays;
import java.util.List;

/**
 * <p>Iterates the filters of the current search.
 * <h3>Scoped Variables</h3>
 * <ul>
 * <li><code>search.filter.type</code> (string) - The type of filter.</li>
 * </ul>
 * <h3>Scoped Objects</h3>
 * <ul>
 * <li><code>SearchFilter</code> - The current filter.</li>
 * </ul>
 *
 */
public final class SearchFiltersTag extends SimpleAbstractForeach<SearchFilter> {

	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.tag.lang.Foreach#getSource(com.bralatix.sdk.sdl.Scope)
	 */
    public final List<SearchFilter> getSource(Scope scope) {
    	
 		SearchExpression search = scope.getCurrentJournalRequest().getSearch();
    	if (search == null) return null;
    	SearchFilterSet filters = search.getFilters();
    	if (filters == null) return null;
    	else {
    		return Arrays.asList(filters.getFilters());
    	}
    	
    }

    /*
     * (non-Javadoc)
     * @see com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach#modifyScope(com.bralatix.sdk.sdl.Scope, java.lang.Object, int)
     */
    protected final void modifyScope(Scope scope, SearchFilter filter, int loopCounter) {
        scope.setVariable("search.filter.type", filter.getType().toString());
    }
    
    @Override
	protected final void setCurrentObject(Scope scope, SearchFilter filter) {
        scope.setCurrent(SearchFilter.class, filter);
    }

}
