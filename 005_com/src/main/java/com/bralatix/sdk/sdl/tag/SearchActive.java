package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public class SearchActive extends BooleanTag {
	
	@Override
	public boolean isTrue(Scope scope) {
		return scope.getCurrentJournalRequest().getSearchActive();
	}

}
