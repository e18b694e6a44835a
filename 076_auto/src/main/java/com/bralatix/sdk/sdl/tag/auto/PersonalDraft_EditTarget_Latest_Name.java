/*
 * Writes getName of the latest item of the edit target of the PersonalDraft in
 * current.PersonalDraft.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_EditTarget_Latest_Name extends Tag
{
	public final void eval(Scope scope, PrintWriter out)
	throws IOException
	{
		try
		{
			// getName gives a String, so it is passed on as is, and only this last step can yield
			// null without throwing.
			final String value = 
				((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getLatest(scope.getContext()).getName();
			write_if_not_null(out, value);
		}
		catch( NullPointerException ex ) { logMissingObjectWarning(scope, ex ); }
		catch( RuntimeException ex ) { logWarning(scope, ex, "Unexpected SDL tag evaluation error");}
	}
}
