/*
 * Supplies ProjectTag with the project of the latest item of the current PersonalDraft's edit
 * target, found through getLatest with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class PersonalDraft_EditTarget_Latest_Project extends ProjectTag
{
	protected final Project getProject(Scope scope)
	{
		try
		{
			return ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getLatest(scope.getContext()).getProject();
		}
		catch( NullPointerException ex ) { logMissingObjectWarning(scope, ex ); }
		catch( RuntimeException ex ) { logWarning(scope, ex, "Unexpected SDL tag evaluation error");}
		
		// This null is returned after any logged failure, and ProjectTag decides what to do with
		// it.
		return null;
	}
}
