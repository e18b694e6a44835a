/*
 * Boolean tag answering whether the scope's current Principal can check user-supplied credentials.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

final public class Principal_cancheckusersuppliedcredentials extends BooleanTag {
	
	public Principal_cancheckusersuppliedcredentials(Configuration configuration) {
		super(configuration);
	}
	
	
	public final boolean isTrue(Scope scope)
	{
		// The check is deferred to the helper, with false as the default it is given.
		return isTrueWithDefaultErrorHandling(scope,
		        () -> scope.getCurrent(Principal.class).canCheckUserSuppliedCredentials(),
		        false);
	}
}
