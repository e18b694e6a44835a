/*
 * Gives AbstractProjectTag the Project of the original object of the current entry's draft id,
 * found without using the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Entry_CurrentDraftId_Original_Project extends AbstractProjectTag {
	public Entry_CurrentDraftId_Original_Project(Configuration configuration) {
		super(configuration);
	}


	@Override
	protected final Project getProject(final Scope scope) {
		try {
			return scope.getCurrentEntry().getCurrentDraftId()
					.getOriginal().getProject();
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Null after a logged failure; the superclass receives it as the project.
		return null;
	}
}
