/*
 * Condition tag that is true when the scope reports a current entry, through the inherited null
 * test on getCurrent.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;

public final class ScopeHasEntry extends ScopeHasCurrent<Entry> {
	public ScopeHasEntry(Configuration config) {
		super(config);
	}


	@Override
	protected final Entry getCurrent(Scope scope) {
		return scope.getCurrentEntry();
	}
	
}
