package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;

public final class ScopeHasEntry extends ScopeHasCurrent<Entry> {

	@Override
	protected final Entry getCurrent(Scope scope) {
		return scope.getCurrentEntry();
	}
	
}
