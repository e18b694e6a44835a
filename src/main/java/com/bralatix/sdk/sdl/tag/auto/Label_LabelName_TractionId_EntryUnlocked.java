/*
 * Reports, as a boolean SDL tag, whether the traction id under the current label's name has its
 * entry unlocked in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class
Label_LabelName_TractionId_EntryUnlocked
	extends		BooleanTag
{
	public Label_LabelName_TractionId_EntryUnlocked(Configuration configuration) {
		super(configuration);
	}

	public final boolean	isTrue	( Scope scope )
	{
		try
		{
			return scope.getCurrentLabel().getLabelName().getTractionId().isEntryUnlocked( scope.getContext() );
		}
		catch ( NullPointerException npe )
		{
			logMissingObjectWarning( scope, npe );
		}
		catch ( RuntimeException rte )
		{
			logWarning( scope, rte, "Unexpected SDL tag evaluation error" );
		}
		// Any logged failure yields false, so this tag and the entry-locked tag can both read
		// false for the same label.
		return false;
	}
}
