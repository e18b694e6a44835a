/*
 * Variant of LoopNone whose condition is unconditionally true, ignoring loop state.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public class LoopAlways extends LoopNone {

	public LoopAlways(Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(Scope context) {
		return true;
	}

}
