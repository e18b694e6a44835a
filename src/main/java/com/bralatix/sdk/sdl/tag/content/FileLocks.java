/*
 * Loops over the locks held on the current file, exposing each one as the "current.Lock" scope
 * variable while the tag body runs for it.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Lock;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

public class FileLocks extends SimpleIteratorLoopTag<Lock> {

	public FileLocks(Configuration config) {
		super(config);
	}

	@Override
	protected void modifyScope(Scope scope, Iterable<? extends Lock> collection, Lock value, int counter) {
		scope.setVariable("current.Lock", value);
	}

	@Override
	protected Iterable<? extends Lock> getValues(Scope scope, Scope children) {
		File file = scope.getCurrentFile();
		// With no current file a warning is logged and null is returned instead of a lock list.
		if (file == null) {
			logMissingObjectWarning(scope, File.class);
			return null;
		}
		return file.getLocks();
	}

}
