/*
 * Gives ScopeHasCurrent the ListContext stored as current in the scope; unlike its siblings this
 * class and method are not final.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;

public class ScopeHasList extends ScopeHasCurrent<ListContext> {
	@Override
	protected ListContext getCurrent(Scope scope) {
		return scope.getCurrent(ListContext.class);
	}
}
