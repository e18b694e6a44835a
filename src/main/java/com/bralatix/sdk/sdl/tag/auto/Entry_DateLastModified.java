/*
 * Date tag whose date is the current entry's last modified date, fetched through the inherited
 * object helper with null as its last argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

public final class Entry_DateLastModified extends DateTag {

	public Entry_DateLastModified(Configuration _c_) {
		super(_c_);
	}

	@Override
	protected final Date getDate(Scope s) {
		return getObjectWithDefaultErrorHandling(s, () -> s.getCurrentEntry().getDateLastModified(), null);
	}

}
