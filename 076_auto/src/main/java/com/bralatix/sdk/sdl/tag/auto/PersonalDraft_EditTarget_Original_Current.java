/*
 * Reports isCurrent, with the scope's context, for the original of the current PersonalDraft's
 * edit target.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_EditTarget_Original_Current extends BooleanTag
{
	public final boolean isTrue(Scope scope)
	{
		try
		{
			// getOriginal takes no context, unlike getLatest, so a null original throws here and
			// the tag returns false.
			return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getOriginal().isCurrent(scope.getContext());
		}
		catch( NullPointerException ex ) { logMissingObjectWarning(scope, ex ); }
		catch( RuntimeException ex ) { logWarning(scope, ex, "Unexpected SDL tag evaluation error");}
		
		return false;
	}
}
