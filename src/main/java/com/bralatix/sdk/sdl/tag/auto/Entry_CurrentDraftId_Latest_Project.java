/*
 * Supplies AbstractProjectTag with the Project held by the latest object for the current entry's
 * draft id; what is done with that project is left to the superclass.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Entry_CurrentDraftId_Latest_Project extends AbstractProjectTag {
	public Entry_CurrentDraftId_Latest_Project(Configuration configuration) {
		super(configuration);
	}


	@Override
	protected final Project getProject(final Scope scope) {
		try {
			return scope.getCurrentEntry().getCurrentDraftId()
					.getLatest(scope.getContext()).getProject();
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// Null is the fallback after either logged failure.
		return null;
	}
}
