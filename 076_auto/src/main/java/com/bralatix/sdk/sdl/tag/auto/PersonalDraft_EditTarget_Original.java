/*
 * Writes, via String.valueOf, getOriginal of the edit target of the PersonalDraft in
 * current.PersonalDraft.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_EditTarget_Original extends Tag
{
	public final void eval(Scope scope, PrintWriter out)
	throws IOException
	{
		try
		{
			// A null variable or edit target throws and is logged. If getOriginal returns a null
			// object, String.valueOf turns it into text instead.
			final String value = 
				String.valueOf(((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getOriginal());
			write_if_not_null(out, value);
		}
		catch( NullPointerException ex ) { logMissingObjectWarning(scope, ex ); }
		catch( RuntimeException ex ) { logWarning(scope, ex, "Unexpected SDL tag evaluation error");}
	}
}
