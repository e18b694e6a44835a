/*
 * Writes, via String.valueOf, getStatus of the latest item of the current PersonalDraft's edit
 * target, where both getLatest and getStatus take the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_EditTarget_Latest_Status extends Tag
{
	public final void eval(Scope scope, PrintWriter out)
	throws IOException
	{
		try
		{
			// Whatever type getStatus returns, its string form is what gets written.
			final String value = 
				String.valueOf(((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getLatest(scope.getContext()).getStatus(scope.getContext()));
			write_if_not_null(out, value);
		}
		catch( NullPointerException ex ) { logMissingObjectWarning(scope, ex ); }
		catch( RuntimeException ex ) { logWarning(scope, ex, "Unexpected SDL tag evaluation error");}
	}
}
