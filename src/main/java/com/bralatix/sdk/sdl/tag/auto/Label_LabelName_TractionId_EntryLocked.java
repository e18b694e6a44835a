/*
 * Reports, as a boolean SDL tag, whether the traction id under the current label's name has its
 * entry locked in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class
Label_LabelName_TractionId_EntryLocked
	extends		BooleanTag
{
	public Label_LabelName_TractionId_EntryLocked(Configuration configuration) {
		super(configuration);
	}

	public final boolean	isTrue	( Scope scope )
	{
		try
		{
			return scope.getCurrentLabel().getLabelName().getTractionId().isEntryLocked( scope.getContext() );
		}
		catch ( NullPointerException npe )
		{
			// This catch covers a null label, name or traction id, and also any null pointer
			// thrown inside isEntryLocked.
			logMissingObjectWarning( scope, npe );
		}
		catch ( RuntimeException rte )
		{
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
		return false;
	}
}
