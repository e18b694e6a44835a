/*
 * Boolean tag on isNoneLoop; LoopTag's evalNones sets none only when the loop ran zero times.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public class LoopNone extends BooleanTag {

	public LoopNone(Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(Scope context) {
		return isNoneLoop(context);
	}

}
