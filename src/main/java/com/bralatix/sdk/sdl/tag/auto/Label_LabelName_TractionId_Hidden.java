/*
 * Answers a boolean SDL tag by asking the current label's name's traction id whether it is hidden
 * in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class
Label_LabelName_TractionId_Hidden
	extends		BooleanTag
{
	public Label_LabelName_TractionId_Hidden(Configuration configuration) {
		super(configuration);
	}

	public final boolean	isTrue	( Scope scope )
	{
		// The whole chain sits in one try, so a failure at any step is logged and the tag reads
		// false.
		try
		{
			return scope.getCurrentLabel().getLabelName().getTractionId().isHidden( scope.getContext() );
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
