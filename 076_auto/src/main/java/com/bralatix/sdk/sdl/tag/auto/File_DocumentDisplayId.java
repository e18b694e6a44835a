/*
 * Writes the current file's document display id to the output stream.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_DocumentDisplayId extends Tag {

	public final void eval(Scope scope, PrintWriter p_out) throws java.io.IOException
	{
		try
		{
			write_if_not_null(p_out, scope.getCurrentFile().getDocumentDisplayId());
		}
		catch (NullPointerException e)
		{
			// This is reached when the scope has no current file, so the tag emits no text and
			// passes the exception to logMissingObjectWarning.
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}  // File_DocumentDisplayId
