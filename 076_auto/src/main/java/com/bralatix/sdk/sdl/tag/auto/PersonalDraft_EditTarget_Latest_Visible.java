/*
 * Reports isVisible for the latest item of the edit target of the PersonalDraft in
 * current.PersonalDraft, using the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_EditTarget_Latest_Visible extends BooleanTag
{
	public final boolean isTrue(Scope scope)
	{
		try
		{
			return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getLatest(scope.getContext()).isVisible(scope.getContext());
		}
		catch( NullPointerException ex ) { logMissingObjectWarning(scope, ex ); }
		catch( RuntimeException ex ) { logWarning(scope, ex, "Unexpected SDL tag evaluation error");}
		
		// Both catches log and then fall through to here, so a missing draft or an unexpected
		// error both read as not visible.
		return false;
	}
}
