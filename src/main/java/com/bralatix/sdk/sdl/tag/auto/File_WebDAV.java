/*
 * Boolean template tag that reports the current file's isWebDAV result.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_WebDAV extends BooleanTag {
	public File_WebDAV(final Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(final Scope scope) {
		// Because the lookup is a lambda, the helper decides when the current file is queried, and
		// no query happens before the helper runs.
		return isTrueWithDefaultErrorHandling(scope, () -> scope.getCurrentFile().isWebDAV(), false);
	}
}
