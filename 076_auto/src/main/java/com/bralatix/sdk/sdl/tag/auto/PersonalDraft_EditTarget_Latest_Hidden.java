/*
 * Reports isHidden for the latest item of the current PersonalDraft's edit target, passing the
 * scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_EditTarget_Latest_Hidden extends BooleanTag
{
	public final boolean isTrue(Scope scope)
	{
		try
		{
			// The variable is looked up by name and expected class each time the tag is evaluated,
			// and nothing is cached in this class.
			return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getLatest(scope.getContext()).isHidden(scope.getContext());
		}
		catch( NullPointerException ex ) { logMissingObjectWarning(scope, ex ); }
		catch( RuntimeException ex ) { logWarning(scope, ex, "Unexpected SDL tag evaluation error");}
		
		return false;
	}
}
