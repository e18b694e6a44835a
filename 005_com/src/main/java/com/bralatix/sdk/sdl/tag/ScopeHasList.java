package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;

public class ScopeHasList extends ScopeHasCurrent<ListContext> {

	@Override
	protected ListContext getCurrent(Scope scope) {
		return scope.getCurrent(ListContext.class);
	}

}
