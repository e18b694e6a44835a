/*
 * Reports isHistoric, with the scope's context, for the latest item of the edit target of the
 * PersonalDraft in current.PersonalDraft.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_EditTarget_Latest_Historic extends BooleanTag
{
	public final boolean isTrue(Scope scope)
	{
		try
		{
			// A NullPointerException thrown inside isHistoric itself is caught too and logged as a
			// missing object.
			return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getLatest(scope.getContext()).isHistoric(scope.getContext());
		}
		catch( NullPointerException ex ) { logMissingObjectWarning(scope, ex ); }
		catch( RuntimeException ex ) { logWarning(scope, ex, "Unexpected SDL tag evaluation error");}
		
		return false;
	}
}
