/*
 * Resolves, for the AbstractProjectTag base, the project of the latest entry behind the current
 * file's entry traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class File_EntryTractionId_Latest_Project extends AbstractProjectTag {
	public File_EntryTractionId_Latest_Project(Configuration configuration) {
		super(configuration);
	}

	protected final Project getProject(final Scope scope) {
		try {
			// The latest entry depends on the scope context, while getProject itself takes none.
			return scope.getCurrentFile().getEntryTractionId()
					.getLatest(scope.getContext()).getProject();
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// null is the result whenever a lookup failed and was logged.
		return null;
	}
}
