/*
 * Reports true exactly when the current request's form parser holds a rapid selector error,
 * meaning any non-null error value.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public class RsError extends BooleanTag {
	public RsError(Configuration config) {
		super(config);
	}


	@Override
	public boolean isTrue(Scope scope) {
		return scope.getContext().getFormParser().getRapidSelectorError() != null;
	}
	
}
