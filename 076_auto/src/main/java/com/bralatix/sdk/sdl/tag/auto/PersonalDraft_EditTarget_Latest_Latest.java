/*
 * Writes, via String.valueOf, the result of calling getLatest twice: first on the current
 * PersonalDraft's edit target, then on that result.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_EditTarget_Latest_Latest extends Tag
{
	public final void eval(Scope scope, PrintWriter out)
	throws IOException
	{
		try
		{
			// A null from the first getLatest makes the second call throw, so the failure is
			// logged and nothing is written.
			final String value = 
				String.valueOf(((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getLatest(scope.getContext()).getLatest(scope.getContext()));
			write_if_not_null(out, value);
		}
		catch( NullPointerException ex ) { logMissingObjectWarning(scope, ex ); }
		catch( RuntimeException ex ) { logWarning(scope, ex, "Unexpected SDL tag evaluation error");}
	}
}
