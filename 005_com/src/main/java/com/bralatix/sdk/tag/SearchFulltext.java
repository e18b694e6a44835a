package com.bralatix.sdk.tag;

import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>Tag to check if the current journal view search is a fulltext search
 * <h3>Boolean</h3>
 * <p>Returns true if the current journal view search is a fulltext search, false
 * otherwise (also returns false if no journal view search is in place)
 *
 */
public class SearchFulltext extends BooleanTag {

	/**
	 * Returns true when the current journal view search is a fulltext search.
	 */	
	public boolean isTrue(Scope scope) {
		
		SearchExpression search = scope.getCurrentJournalRequest().getSearch();
		return search != null && search.isFulltext();
		
	}

}
