/*
 * Gives ScopeHasCurrent the scope's current item, taken from getCurrentItem, as the value it
 * checks for.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;

public final class ScopeHasItem extends ScopeHasCurrent<Item> {
	@Override
	protected final Item getCurrent(Scope scope) {
		return scope.getCurrentItem();
	}
}
