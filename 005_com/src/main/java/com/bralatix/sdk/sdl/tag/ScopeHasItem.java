/*
 * Condition tag that is true when the scope reports a current item, through the inherited null
 * test on getCurrent.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.Scope;

public final class ScopeHasItem extends ScopeHasCurrent<Item> {
	public ScopeHasItem(Configuration config) {
		super(config);
	}


	@Override
	protected final Item getCurrent(Scope scope) {
		return scope.getCurrentItem();
	}

}
