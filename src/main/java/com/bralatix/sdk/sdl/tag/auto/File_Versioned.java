/*
 * Boolean template tag that answers whether the scope's current file is versioned.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_Versioned extends BooleanTag {
	public File_Versioned(final Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(final Scope scope) {
		// Nothing is kept on the tag, so every isTrue call reads the file afresh from the scope it
		// is given.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentFile().isVersioned(), false);
	}
}
