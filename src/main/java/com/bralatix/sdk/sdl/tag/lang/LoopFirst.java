package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

/**
 * Outputs its contents on the first iteration of a loop.
 */
public class LoopFirst extends BooleanTag {

	/**
	 * True only on the iteration where the loop counter is zero.
	 */
	public LoopFirst(Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(Scope context) {
		return isFirstLoop(context);
	}

}
