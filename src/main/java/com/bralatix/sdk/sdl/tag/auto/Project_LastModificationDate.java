/*
 * Gives DateTag the current project's last modification date, resolved for the scope's context.
 * The lookup runs inside the error-handling helper, which receives null as its default value.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

public final class Project_LastModificationDate extends DateTag {
	public Project_LastModificationDate(Configuration config) {
		super(config);
	}

	@Override
	protected Date getDate(Scope scope) {
		return getObjectWithDefaultErrorHandling(scope, () -> scope.getCurrentProject().getLastModificationDate(scope.getContext()), null);
	}
}
