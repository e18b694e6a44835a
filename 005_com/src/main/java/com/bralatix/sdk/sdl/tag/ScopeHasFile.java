/*
 * Condition tag that is true when FileTag finds a current file in the scope, through the inherited
 * null test.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.Scope;

public final class ScopeHasFile extends ScopeHasCurrent<File> {
	public ScopeHasFile(Configuration config) {
		super(config);
	}


	@Override
	protected final File getCurrent(Scope scope) {
		return FileTag.getCurrentFile(scope);
	}

}
