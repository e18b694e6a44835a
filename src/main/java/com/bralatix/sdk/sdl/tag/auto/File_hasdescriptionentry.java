/*
 * Boolean template tag that answers whether the scope's current file has a description entry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class File_hasdescriptionentry extends BooleanTag {
	public File_hasdescriptionentry(final Configuration config) {
		super(config);
	}

	@Override
	public boolean isTrue(final Scope scope) {
		// The entry check is wrapped in a lambda, so any exception it throws propagates into
		// BooleanTag's helper call.
		return isTrueWithDefaultErrorHandling(
			scope,
			() -> scope.getCurrentFile().hasDescriptionEntry(),
			false);
	}
}
