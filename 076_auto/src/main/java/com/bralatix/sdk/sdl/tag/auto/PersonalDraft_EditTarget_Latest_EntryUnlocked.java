/*
 * Reports isEntryUnlocked for the latest item of the current PersonalDraft's edit target, passing
 * the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_EditTarget_Latest_EntryUnlocked extends BooleanTag
{
	public final boolean isTrue(Scope scope)
	{
		try
		{
			return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getLatest(scope.getContext()).isEntryUnlocked(scope.getContext());
		}
		catch( NullPointerException ex ) { logMissingObjectWarning(scope, ex ); }
		catch( RuntimeException ex ) { logWarning(scope, ex, "Unexpected SDL tag evaluation error");}
		
		// Failure returns false, so when the draft is missing, both this tag and the EntryLocked
		// tag report false.
		return false;
	}
}
