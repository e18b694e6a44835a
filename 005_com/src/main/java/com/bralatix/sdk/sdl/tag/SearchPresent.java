/*
 * True when the current journal request carries a search expression, whatever its kind or filters.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public class SearchPresent extends BooleanTag {
	public SearchPresent(Configuration config) {
		super(config);
	}

	
	@Override
	public  boolean isTrue(Scope scope) {
		return scope.getCurrentJournalRequest().getSearch() != null;
	}

}
