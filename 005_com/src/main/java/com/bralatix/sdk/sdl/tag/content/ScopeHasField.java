/*
 * Gives ScopeHasCurrent the Field stored as current in the scope, looked up by its class.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;

public final class ScopeHasField extends ScopeHasCurrent<Field> {
	@Override
	protected final Field getCurrent(Scope scope) {
		return scope.getCurrent(Field.class);
	}
}
