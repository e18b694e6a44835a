/*
 * User tag whose user is the one linked to the scope's current Principal via getTractionUser,
 * which AbstractUserTag receives through getUser.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

/**
 * <related-section>
 * <related-tag>traction.user</related-tag>
 * <related-tag>traction.user.displayname</related-tag>
 * <related-tag>traction.principal.user.displayname</related-tag>
 * </related-section>
 * 
 * @semantic <Basis>(User)
 */
final public class Principal_user extends AbstractUserTag {
	
	public Principal_user(Configuration configuration) {
		super(configuration);
	}
	
	
	@Override
	protected final User getUser(Scope scope) 
	{
		// The lookup is deferred to the helper, with null given as the default user.
		return getObjectWithDefaultErrorHandling(scope,
		        () -> scope.getCurrent(Principal.class).getTractionUser(),
		        null);
	}
}
