/*
 * Date tag giving the expiration of the current file's first lock; getFirstLock().getExpiration()
 * runs in a lambda for getObjectWithDefaultErrorHandling, with null as the default.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

public final class File_FirstLock_Expiration extends DateTag {

	// Construction

	public File_FirstLock_Expiration(final Configuration cfg) {
		super(cfg);
	}

	// Implementation

	@Override
	protected final Date getDate(final Scope s) {
		return this.getObjectWithDefaultErrorHandling(s, () -> {
			return s.getCurrentFile().getFirstLock().getExpiration();
		}, null);
	}
}
