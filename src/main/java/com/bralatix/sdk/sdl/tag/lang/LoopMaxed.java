/*
 * Boolean tag on isMaxedLoop; LoopTag sets maxed when max is reached while items may remain.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public class LoopMaxed extends BooleanTag {

	public LoopMaxed(Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(Scope context) {
		return isMaxedLoop(context);
	}

}
