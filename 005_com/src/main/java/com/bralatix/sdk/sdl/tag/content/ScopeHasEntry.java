/*
 * Gives ScopeHasCurrent the scope's current entry, taken from getCurrentEntry, as the value it
 * checks for.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;

public final class ScopeHasEntry extends ScopeHasCurrent<Entry> {
	@Override
	protected final Entry getCurrent(Scope scope) {
		return scope.getCurrentEntry();
	}
}
