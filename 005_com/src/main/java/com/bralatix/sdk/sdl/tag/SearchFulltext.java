/*
 * True only when the current journal request has a search expression and that expression is
 * full-text; a missing search gives false instead of failing.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public class SearchFulltext extends BooleanTag {
	public SearchFulltext(Configuration config) {
		super(config);
	}


	@Override
	public boolean isTrue(Scope scope) {
		SearchExpression search = scope.getCurrentJournalRequest().getSearch();
	    return search != null && search.isFulltext();
	}

}
