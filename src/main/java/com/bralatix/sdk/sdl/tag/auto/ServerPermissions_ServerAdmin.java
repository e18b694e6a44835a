/*
 * Makes a boolean tag that tests whether the ServerPermissions object current in the scope marks a
 * server administrator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ServerPermissions;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class ServerPermissions_ServerAdmin extends BooleanTag
{
	public ServerPermissions_ServerAdmin(Configuration config)
	{
		super(config);
	}

	@Override
	public final boolean isTrue(Scope scope)
	{
		// The check runs inside the inherited helper as a lambda, with false passed as its last
		// argument.
		return isTrueWithDefaultErrorHandling(scope, () -> {
			return scope.getCurrent(ServerPermissions.class).isServerAdmin();
		}, false);
	}
}
