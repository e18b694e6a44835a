/*
 * Answers a boolean SDL tag by taking the traction id's getLatest result for the scope's context
 * and asking whether that result is current in the same context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class
Label_LabelName_TractionId_Latest_Current
	extends		BooleanTag
{
	public Label_LabelName_TractionId_Latest_Current(Configuration configuration) {
		super(configuration);
	}

	public final boolean	isTrue	( Scope scope )
	{
		try
		{
			return scope.getCurrentLabel().getLabelName().getTractionId().getLatest( scope.getContext() ).isCurrent( scope.getContext() );
		}
		catch ( NullPointerException npe )
		{
			// A null getLatest result also lands here, because isCurrent is then called on null,
			// and the tag reads false.
			logMissingObjectWarning( scope, npe );
		}
		catch ( RuntimeException rte )
		{
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
		return false;
	}
}
