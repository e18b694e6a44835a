/*
 * Writes getType of the latest item of the edit target of the PersonalDraft in
 * current.PersonalDraft, converted to text by String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PersonalDraft_EditTarget_Latest_Type extends Tag
{
	public final void eval(Scope scope, PrintWriter out)
	throws IOException
	{
		try
		{
			// getType takes no context, unlike getStatus, so only getLatest here depends on the
			// scope's context.
			final String value = 
				String.valueOf(((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getEditTarget().getLatest(scope.getContext()).getType());
			write_if_not_null(out, value);
		}
		catch( NullPointerException ex ) { logMissingObjectWarning(scope, ex ); }
		catch( RuntimeException ex ) { logWarning(scope, ex, "Unexpected SDL tag evaluation error");}
	}
}
