/*
 * Boolean tag on isInnerLoop; LoopTag marks iterations that are neither first nor last as inner.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public class LoopInner extends BooleanTag {

	public LoopInner(Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(Scope context) {
		return isInnerLoop(context);
	}

}
