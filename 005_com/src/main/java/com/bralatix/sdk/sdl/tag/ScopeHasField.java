/*
 * Condition tag that is true when FieldTag finds a current field in the scope, through the
 * inherited null test.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.sdl.Scope;

public final class ScopeHasField extends ScopeHasCurrent<Field> {
	public ScopeHasField(Configuration config) {
		super(config);
	}


	@Override
	protected final Field getCurrent(Scope scope) {
		return FieldTag.getCurrentField(scope);
	}
	
}
