/*
 * Boolean template tag that reports whether the scope's current file has an entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_hasentry extends BooleanTag {
	public File_hasentry(final Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(final Scope scope) {
		// The file is taken from the scope on every call, so one tag instance serves any file the
		// scope moves to.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentFile().hasEntry(), false);
	}
}
