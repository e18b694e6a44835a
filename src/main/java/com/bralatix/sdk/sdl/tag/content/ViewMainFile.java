/*
 * Condition tag that succeeds when the current view has loaded a main file, storing it as the
 * scope's current file through FileTag.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * Get the file loaded by the current view.
 * 
 * @see File
 * @see ViewMainEntry
 */
public final class ViewMainFile extends BooleanScopeTag {
	public ViewMainFile(Configuration config) {
		super(config);
	}


	@Override
	public final boolean isTrue(final Scope scope) {
		final File file = scope.getContext().getTractionView().getMainFile();
		if(file != null) {
			// The file is set only on success; with no main file the scope keeps its existing file
			// and the tag reports false.
			FileTag.setCurrentFile(scope, file);
			return true;
		} else {
			return false;
		}
	}
}
