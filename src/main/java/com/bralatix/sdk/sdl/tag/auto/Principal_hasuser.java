/*
 * Boolean tag that tests hasTractionUser on the scope's current Principal.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

final public class Principal_hasuser extends BooleanTag {
	
	public Principal_hasuser(Configuration configuration) {
		super(configuration);
	}
	
	
	public final boolean isTrue(Scope scope)
	{
		// The trailing false is the default passed to the helper.
		return isTrueWithDefaultErrorHandling(scope,
		        () -> scope.getCurrent(Principal.class).hasTractionUser(),
		        false);
	}
}
