package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.sdl.Scope;

public final class ScopeHasField extends ScopeHasCurrent<Field> {

	@Override
	protected final Field getCurrent(Scope scope) {
		return FieldTag.getCurrentField(scope);
	}
	
}
