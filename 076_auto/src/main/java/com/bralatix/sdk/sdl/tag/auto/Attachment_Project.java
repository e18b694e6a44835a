/*
 * Supplies the current attachment's project to the ProjectTag base; a NullPointerException is
 * logged as a missing object, other runtime errors as warnings, and either case returns null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class Attachment_Project extends ProjectTag {

	protected final Project getProject(final Scope scope) {
		try {
			return scope.getCurrentAttachment().getProject();
		} catch (final NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (final RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		return null;
	}

}
