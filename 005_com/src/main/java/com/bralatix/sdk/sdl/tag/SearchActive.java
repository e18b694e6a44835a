/*
 * True when the current journal request reports an active search, taken straight from its
 * getSearchActive flag.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public class SearchActive extends BooleanTag {
	public SearchActive(Configuration config) {
		super(config);
	}

	
	@Override
	public boolean isTrue(Scope scope) {
		return scope.getCurrentJournalRequest().getSearchActive();
	}

}
