package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>Tag to check if a search is present for the current journal view.
 * <h3>Boolean</h3>
 * <p>Returns true if current journal view has a search active, false otherwise
 *
 */
public class SearchPresent extends BooleanTag {

	/**
	 * Returns true when a search is active for the current journal view.
	 */	
	public boolean isTrue(Scope scope) {
		return scope.getCurrentJournalRequest().getSearch() != null;
	}

}
