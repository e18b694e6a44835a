/*
 * Boolean tag that reports whether the scope's current Principal is valid.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * @semantic <Assertion>(Is Valid)
 */
final public class Principal_Valid extends BooleanTag {
	
	public Principal_Valid(Configuration configuration) {
		super(configuration);
	}
	
	
	public final boolean isTrue(Scope scope)
	{
		// isValid is deferred in a lambda, and false is passed to the helper as the default.
		return isTrueWithDefaultErrorHandling(scope,
		        () -> scope.getCurrent(Principal.class).isValid(),
		        false);
	}
}
