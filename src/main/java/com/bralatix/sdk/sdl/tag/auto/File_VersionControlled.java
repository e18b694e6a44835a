/*
 * Boolean template tag that tells whether the scope's current file is under version control.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_VersionControlled extends BooleanTag {
	public File_VersionControlled(final Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(final Scope scope) {
		// Evaluation is handed to the helper through the lambda, so a failing lookup is raised
		// within the helper's call rather than here.
		return isTrueWithDefaultErrorHandling(
			scope,
			() -> scope.getCurrentFile().isVersionControlled(),
			false);
	}
}
