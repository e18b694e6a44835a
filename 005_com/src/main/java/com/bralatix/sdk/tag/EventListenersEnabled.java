package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Allows one to query as to whether event listeners are enabled.
 */
public class EventListenersEnabled extends BooleanTag {

	/**
	 * Reports whether the server has event listeners enabled.
	 */
	@Override
	public boolean isTrue(Scope scope) {
		return scope.getContext().getServer().eventListenersEnabled();
	}

}
