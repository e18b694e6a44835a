/*
 * Boolean tag on isOddLoop; LoopTag sets odd for zero-based counters 0, 2, 4, i.e. first, third,
 * fifth passes.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public class LoopOdd extends BooleanTag {

	public LoopOdd(Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(Scope context) {
		return isOddLoop(context);
	}

}
