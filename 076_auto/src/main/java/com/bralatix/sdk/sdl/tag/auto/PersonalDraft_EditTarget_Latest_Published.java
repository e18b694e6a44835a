/*
 * Reports isPublished for the latest item of the edit target of the PersonalDraft in
 * current.PersonalDraft, using the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_EditTarget_Latest_Published extends BooleanTag
{
	public final boolean isTrue(Scope scope)
	{
		try
		{
			return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getLatest(scope.getContext()).isPublished(scope.getContext());
		}
		catch( NullPointerException ex ) { logMissingObjectWarning(scope, ex ); }
		catch( RuntimeException ex ) { logWarning(scope, ex, "Unexpected SDL tag evaluation error");}
		
		// A missing draft makes the tag false, so callers cannot tell an unpublished item from an
		// absent one by this value alone.
		return false;
	}
}
