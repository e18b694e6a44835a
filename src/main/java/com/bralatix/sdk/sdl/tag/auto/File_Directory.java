/*
 * Boolean tag whose isTrue asks the current file isDirectory(), running the check in a lambda
 * through isTrueWithDefaultErrorHandling with false as the default argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_Directory extends BooleanTag {

	// Construction

	public File_Directory(final Configuration cfg) {
		super(cfg);
	}

	// Implementation

	@Override
	public final boolean isTrue(final Scope s) {
		return this.isTrueWithDefaultErrorHandling(s, () -> {
			return s.getCurrentFile().isDirectory();
		}, false);
	}
}
