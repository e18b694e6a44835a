/*
 * Boolean tag that tests whether the scope's current Principal is a group.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * @semantic <Assertion>(Principal Group)
 */
final public class Principal_Group extends BooleanTag {
	
	public Principal_Group(Configuration configuration) {
		super(configuration);
	}
	
	
	public final boolean isTrue(Scope scope)
	{
		// The trailing false is the default handed to the helper alongside the deferred isGroup
		// check.
		return isTrueWithDefaultErrorHandling(scope,
		        () -> scope.getCurrent(Principal.class).isGroup(),
		        false);
	}
}
