/*
 * Loop tag over the filter terms of the SearchFilter currently in the scope, returning null when
 * no filter is current.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.SearchFilter;
import com.bralatix.sdk.SearchFilterTerm;
import com.bralatix.sdk.sdl.Scope;

public final class SearchFilterTerms extends AbstractLoopTag<SearchFilterTerm> {

	public SearchFilterTerms() {
		super(SearchFilterTerm.class);
	}
	
	@Override
	public final Object getList(Scope scope) {
		SearchFilter filter = scope.getCurrent(SearchFilter.class);
		if (filter != null) {
			return filter.getFilterTerms(scope.getContext());
		}
		return null;
	}

}
