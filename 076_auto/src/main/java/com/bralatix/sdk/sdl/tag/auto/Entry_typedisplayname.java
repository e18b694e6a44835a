/*
 * Writes the current entry's content type display text to the output, and reports a missing entry
 * or any other runtime error as a warning.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_typedisplayname
	extends Tag
{
	public final void eval(Scope scope,PrintWriter out)	throws IOException	{

		try	{
			write_if_not_null(out, scope.getCurrentEntry().getContentEntryTypeDisplayText() );
		}
		catch (NullPointerException ex)	{
			logMissingObjectWarning(scope,ex);
		}
		catch (RuntimeException ex)	{
			logWarning(scope,ex,"Unexpected SDL tag evaluation error");
		}

	}

}
