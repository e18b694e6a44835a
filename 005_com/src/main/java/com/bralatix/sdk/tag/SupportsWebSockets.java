package com.bralatix.sdk.tag;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>Whether or not the current request supports web sockets.
 *
 */
public final class SupportsWebSockets extends BooleanTag {

	/**
	 * Returns true if the server configuration is set to have web sockets enabled
	 * and if the web browser supports them.
	 */
	public final boolean isTrue(Scope scope) {
		
		final Context context = scope.getContext();
		if (context.getUserAgent().supportsWebSockets() && 
			context.getServer().getSettings().supportsWebSockets()) {
			return true;
		}
		else {
			return false;
		}
		
	}

}
