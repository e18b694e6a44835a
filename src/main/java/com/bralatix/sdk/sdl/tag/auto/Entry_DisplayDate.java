/*
 * Supplies the current entry's display date as a UTCDisplayDate to the abstract date tag base
 * class, through the inherited object helper with null as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.AbstractDateTag;

public final class Entry_DisplayDate extends AbstractDateTag {

	public Entry_DisplayDate(Configuration _c_) {
		super(_c_);
	}

	@Override
	protected final UTCDisplayDate getUTCDisplayDate(Scope s) {
		return getObjectWithDefaultErrorHandling(s, () -> s.getCurrentEntry().getDisplayDate(), null);
	}

}
