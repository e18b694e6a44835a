/*
 * Boolean tag that is true exactly when the subclass's getCurrent returns a non-null value for the
 * scope.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public abstract class ScopeHasCurrent<T> extends BooleanTag {

	public ScopeHasCurrent(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(Scope context) {
		return getCurrent(context) != null;
	}
	
	protected abstract T getCurrent(Scope context);

}
