/*
 * Supplies AbstractProjectTag with the project of the latest item reached from the scope's
 * "current.LabelName" variable through its TractionId, resolved with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class LabelName_TractionId_Latest_Project  extends AbstractProjectTag
{
	public LabelName_TractionId_Latest_Project(Configuration configuration) {
		super(configuration);
	}


	@Override
	protected final Project getProject(Scope scope)
	{
		try
		{
            return
				scope.getVariable("current.LabelName", LabelName.class)
				.getTractionId()
				.getLatest(scope.getContext())
				.getProject();
		}
		catch(NullPointerException e)
		{
			logMissingObjectWarning(scope, e);
		}
		catch(RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
		// After a logged failure the method hands back null rather than throwing.
		return null;
	}
}
