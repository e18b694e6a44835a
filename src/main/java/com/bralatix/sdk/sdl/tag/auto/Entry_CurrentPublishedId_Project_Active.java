/*
 * Boolean tag that is true when the project of the current entry's current published id reports
 * active. The inherited helper gets false as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Entry_CurrentPublishedId_Project_Active extends BooleanTag {

	public Entry_CurrentPublishedId_Project_Active(Configuration _c_) {
		super(_c_);
	}

	@Override
	public final boolean isTrue(Scope s) {
		return isTrueWithDefaultErrorHandling(s, () -> s.getCurrentEntry().getCurrentPublishedId().getProject().isActive(), false);
	}

}
