/*
 * Answers a boolean SDL tag by asking the current label's name's traction id whether it is a draft
 * in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class
Label_LabelName_TractionId_Draft
	extends		BooleanTag
{
	public Label_LabelName_TractionId_Draft(Configuration configuration) {
		super(configuration);
	}

	public final boolean	isTrue	( Scope scope )
	{
		try
		{
			return scope.getCurrentLabel().getLabelName().getTractionId().isDraft( scope.getContext() );
		}
		catch ( NullPointerException npe )
		{
			logMissingObjectWarning( scope, npe );
		}
		catch ( RuntimeException rte )
		{
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
		// This line is reached only after a logged exception, so a broken chain reads as not a
		// draft.
		return false;
	}
}
