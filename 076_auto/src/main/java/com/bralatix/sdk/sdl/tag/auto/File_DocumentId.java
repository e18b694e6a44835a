/*
 * Writes the current file's document id to the output stream.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_DocumentId extends Tag {

	public final void eval(Scope scope, PrintWriter p_out) throws java.io.IOException
	{
		try
		{
			write_if_not_null(p_out, scope.getCurrentFile().getDocumentId());
		}
		catch (NullPointerException e)
		{
			// Only NullPointerException takes this path; checked exceptions and Errors are caught
			// by neither clause.
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}  // File_DocumentId
