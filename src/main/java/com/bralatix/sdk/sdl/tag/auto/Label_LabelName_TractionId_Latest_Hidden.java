/*
 * Answers a boolean SDL tag by taking the traction id's getLatest result for the scope's context
 * and asking whether that result is hidden in the same context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class
Label_LabelName_TractionId_Latest_Hidden
	extends		BooleanTag
{
	public Label_LabelName_TractionId_Latest_Hidden(Configuration configuration) {
		super(configuration);
	}

	public final boolean	isTrue	( Scope scope )
	{
		try
		{
			// getLatest runs first with the scope context, and isHidden is then asked with that
			// same context.
			return scope.getCurrentLabel().getLabelName().getTractionId().getLatest( scope.getContext() ).isHidden( scope.getContext() );
		}
		catch ( NullPointerException npe )
		{
			logMissingObjectWarning( scope, npe );
		}
		catch ( RuntimeException rte )
		{
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
		return false;
	}
}
