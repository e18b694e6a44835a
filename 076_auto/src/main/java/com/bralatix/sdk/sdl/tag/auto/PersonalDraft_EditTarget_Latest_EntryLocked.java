/*
 * Reports isEntryLocked, given the scope's context, for the latest item of the edit target of the
 * PersonalDraft in current.PersonalDraft.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_EditTarget_Latest_EntryLocked extends BooleanTag
{
	public final boolean isTrue(Scope scope)
	{
		try
		{
			// A null variable, edit target or latest item throws here and is routed to the
			// missing-object warning.
			return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getLatest(scope.getContext()).isEntryLocked(scope.getContext());
		}
		catch( NullPointerException ex ) { logMissingObjectWarning(scope, ex ); }
		catch( RuntimeException ex ) { logWarning(scope, ex, "Unexpected SDL tag evaluation error");}
		
		return false;
	}
}
