/*
 * Boolean tag that asks the current entry whether it is current published. The inherited helper
 * gets false as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_CurrentPublished extends BooleanTag {

	public Entry_CurrentPublished(Configuration _c_) {
		super(_c_);
	}

	@Override
	public final boolean isTrue(Scope s) {
		return isTrueWithDefaultErrorHandling(s, () -> s.getCurrentEntry().isCurrentPublished(), false);
	}

}
