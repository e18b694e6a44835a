/*
 * Base for condition tags that are true when a subclass's lookup of some current object in the
 * scope returns non-null.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public abstract class ScopeHasCurrent<T> extends BooleanTag {
	protected ScopeHasCurrent(Configuration config) {
		super(config);
	}


	@Override
	public final boolean isTrue(Scope scope) {
		return getCurrent(scope) != null;
	}

	protected abstract T getCurrent(Scope scope);

}
