/*
 * Loop tag over the filters of the current request's search expression, returning null when there
 * is no search or it has no filter set.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.SearchFilter;
import com.bralatix.sdk.SearchFilterSet;
import com.bralatix.sdk.sdl.Scope;

public class SearchFilters extends AbstractLoopTag<SearchFilter> {

	public SearchFilters() {
		super(SearchFilter.class);
	}

	@Override
	public Object getList(Scope scope) {
		SearchExpression search = scope.getCurrentJournalRequest().getSearch();
		if (search != null) {
			SearchFilterSet filters = search.getFilters();
			if (filters != null) {
				return filters.getFilters();
			}
		}
		return null;
	}

	@Override
	public void modifyScope(Scope scope, SearchFilter current) {
		// The base setup runs first, then search.filter.type is set to the string form of the
		// current filter's type.
		super.modifyScope(scope, current);
		scope.setVariable("search.filter.type", current.getType().toString());
	}

}
