package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * <p>Returns true if the server is running in development mode versus production.
 *
 */
public final class ServerDevMode extends BooleanTag {

	public final boolean isTrue(Scope scope) {
    	return scope.getContext().getServer().runningInDevMode();		
	}

}
