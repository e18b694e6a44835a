/*
 * Date tag giving the current file's last-modified date: getDate wraps the lookup in a lambda for
 * the inherited getObjectWithDefaultErrorHandling, passing null as the default argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

public final class File_DateLastModified extends DateTag {

	// Construction

	public File_DateLastModified(final Configuration cfg) {
		super(cfg);
	}

	// Implementation

	@Override
	protected final Date getDate(final Scope s) {
		return this.getObjectWithDefaultErrorHandling(s, () -> {
			return s.getCurrentFile().getDateLastModified();
		}, null);
	}
}
