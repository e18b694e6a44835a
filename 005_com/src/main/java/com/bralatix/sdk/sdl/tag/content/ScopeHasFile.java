/*
 * Gives ScopeHasCurrent the scope's current file, taken from getCurrentFile, as the value it
 * checks for.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;

public final class ScopeHasFile extends ScopeHasCurrent<File> {
	@Override
	protected final File getCurrent(Scope scope) {
		return scope.getCurrentFile();
	}
}
