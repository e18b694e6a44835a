package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.Scope;

public final class ScopeHasItem extends ScopeHasCurrent<Item> {

	@Override
	protected final Item getCurrent(Scope scope) {
		return scope.getCurrentItem();
	}

}
