/*
 * Placeholder tag named "Field" whose placeholder name comes from an explicit name attribute, or
 * else from the name of the Field currently in scope.
 */
package com.bralatix.gwt.rpc.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.sdl.Scope;

public final class GwtRpcField extends GwtRpcPlaceholder {

	public GwtRpcField(Configuration config) {
		super(config);
	}

	@Override
	public final String getName(Scope scope) {
		return "Field";
	}

	@Override
	protected final String getPlaceholderName(Scope scope) {
		// Can pass an explicit @name, but if not present, defaults to the current Field
		String fromAttr = getPlaceholderNameFromNameAttribute(scope);
		// An explicit name attribute wins even when a Field is also in scope.
		if(fromAttr != null) return fromAttr;
		Field field = scope.getCurrent(Field.class);
		if(field == null) {
			logMissingObjectWarning(scope, Field.class, "No name attribute was specified, and no Field was in scope");
			// The result is null after the warning, so the caller gets no placeholder name rather
			// than an empty string.
			return null;
		}
		return field.getName();
	}

}
