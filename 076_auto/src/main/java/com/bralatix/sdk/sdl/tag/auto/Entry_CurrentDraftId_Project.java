/*
 * Hands the project of the current entry's current draft id to the ProjectTag base class through
 * getProject.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class Entry_CurrentDraftId_Project extends ProjectTag
{
	protected final Project getProject(Scope currentScope)
	{
		try { return currentScope.getCurrentEntry().getCurrentDraftId().getProject(); }
		catch (NullPointerException e) { logMissingObjectWarning(currentScope, e); }
		catch (RuntimeException   e) { logWarning(currentScope, e, "Unexpected SDL tag evaluation error"); }

		// Null is returned both when getProject itself yields null and after a logged failure, so
		// the caller cannot tell the two cases apart.
		return null;

	}
}
