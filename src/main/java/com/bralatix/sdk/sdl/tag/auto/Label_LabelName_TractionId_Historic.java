/*
 * Answers a boolean SDL tag by asking the current label's name's traction id whether it is
 * historic in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class
Label_LabelName_TractionId_Historic
	extends		BooleanTag
{
	public Label_LabelName_TractionId_Historic(Configuration configuration) {
		super(configuration);
	}

	public final boolean	isTrue	( Scope scope )
	{
		try
		{
			// The receiver chain is evaluated before scope.getContext(), so a null link throws
			// before the context is read.
			return scope.getCurrentLabel().getLabelName().getTractionId().isHistoric( scope.getContext() );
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
