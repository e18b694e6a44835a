/*
 * Answers a boolean SDL tag by taking the traction id's getLatest result for the scope's context
 * and asking whether that result is a draft in the same context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class
Label_LabelName_TractionId_Latest_Draft
	extends		BooleanTag
{
	public Label_LabelName_TractionId_Latest_Draft(Configuration configuration) {
		super(configuration);
	}

	public final boolean	isTrue	( Scope scope )
	{
		try
		{
			return scope.getCurrentLabel().getLabelName().getTractionId().getLatest( scope.getContext() ).isDraft( scope.getContext() );
		}
		catch ( NullPointerException npe )
		{
			logMissingObjectWarning( scope, npe );
		}
		catch ( RuntimeException rte )
		{
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
		// This line is also reached when getLatest returns null, since the isDraft call that
		// follows then throws.
		return false;
	}
}
