/*
 * Boolean tag on isLastLoop; LoopTag marks last when the iterator is exhausted or max is reached.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public class LoopLast extends BooleanTag {

	public LoopLast(Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(Scope context) {
		return isLastLoop(context);
	}

}
