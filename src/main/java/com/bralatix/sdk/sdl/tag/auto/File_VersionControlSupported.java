/*
 * Boolean template tag that reports whether version control is supported for the scope's current
 * file.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_VersionControlSupported extends BooleanTag {
	public File_VersionControlSupported(final Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(final Scope scope) {
		// The tag stores nothing, and the file is fetched inside the lambda on each evaluation, so
		// the answer follows whichever file the scope holds now.
		return isTrueWithDefaultErrorHandling(
			scope,
			() -> scope.getCurrentFile().isVersionControlSupported(),
			false);
	}
}
