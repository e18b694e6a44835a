/*
 * Supplies AbstractProjectTag with the project of the traction id's getLatest result, reached
 * through the current label's name, and returns null when the chain fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final
class
Label_LabelName_TractionId_Latest_Project
	extends		AbstractProjectTag
{
	public Label_LabelName_TractionId_Latest_Project(Configuration configuration) {
		super(configuration);
	}

	protected final Project	getProject	( Scope scope )
	{
		try
		{
			return scope.getCurrentLabel().getLabelName().getTractionId().getLatest( scope.getContext() ).getProject();
		}
		catch ( NullPointerException npe )
		{
			logMissingObjectWarning( scope, npe );
		}
		catch ( RuntimeException rte )
		{
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
		// This line is reached only after a logged exception, so callers get null both here and
		// when getProject itself returns null.
		return null;
	}
}
