/*
 * Resolves, for the AbstractProjectTag base, the project of the original entry behind the current
 * file's entry traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class File_EntryTractionId_Original_Project extends AbstractProjectTag {
	public File_EntryTractionId_Original_Project(Configuration configuration) {
		super(configuration);
	}

	protected final Project getProject(final Scope scope) {
		try {
			// No step here takes the scope context.
			return scope.getCurrentFile().getEntryTractionId().getOriginal()
					.getProject();
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// null is the result whenever a lookup failed and was logged.
		return null;
	}
}
