/*
 * Boolean template tag that answers whether the scope's current file is valid.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_Valid extends BooleanTag {
	public File_Valid(final Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(final Scope scope) {
		// The lambda defers the lookup, so an exception from getCurrentFile or isValid is raised
		// inside the helper call.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentFile().isValid(), false);
	}
}
