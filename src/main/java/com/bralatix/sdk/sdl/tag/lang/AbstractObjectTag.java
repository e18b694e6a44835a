/*
 * Tests true only when a subclass returns a non-null object, which is then stored as the current
 * value for its type in the tag's own new scope.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public abstract class AbstractObjectTag<T> extends BooleanScopeTag {

	public AbstractObjectTag(Configuration config) {
		super(config);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		T object = getObject(scope);
		if (object == null) {
			return false;
		} else {
			scope.setCurrent(getType(scope), object);
			return true;
		}
	}

	protected abstract Class<T> getType(Scope scope);

	protected abstract T getObject(Scope scope);
}
