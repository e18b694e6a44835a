/*
 * Gives ProjectTag the project of the current PageNameOperation's target id, or null after logging
 * when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class PageNameOperation_TargetId_Project extends ProjectTag
{
	protected final Project getProject(Scope scope)
	{
		try
		{
			// Unlike the Original_Project tag, this calls getProject on the target id itself and
			// skips getOriginal.
			return ((com.bralatix.sdk.PageNameOperation)scope.getVariable("current.PageNameOperation",com.bralatix.sdk.PageNameOperation.class)).getTargetId().getProject();
		}
		catch(NullPointerException e)
		{
			// Missing constraint object?
			logMissingObjectWarning(scope,e);
			return null;
		}
		catch(RuntimeException t)
		{
			logWarning(scope,t,"Unexpected SDL tag evaluation error");
			return null;
		}
	}
}
