/*
 * Boolean tag on isOnlyLoop; LoopTag sets only when the first pass is also the last one.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public class LoopOnly extends BooleanTag {

	public LoopOnly(Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(Scope context) {
		return isOnlyLoop(context);
	}

}
