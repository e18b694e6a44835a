/*
 * Condition tag that is true when the scope holds a current ListContext, looked up by class,
 * through the inherited null test.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;

public class ScopeHasList extends ScopeHasCurrent<ListContext> {
	public ScopeHasList(Configuration config) {
		super(config);
	}


	@Override
	protected ListContext getCurrent(Scope scope) {
		return scope.getCurrent(ListContext.class);
	}

}
