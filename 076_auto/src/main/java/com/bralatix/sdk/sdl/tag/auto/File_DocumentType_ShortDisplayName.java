/*
 * Writes the short display name of the current file's document type to the output stream.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_DocumentType_ShortDisplayName extends Tag {

	public final void eval(Scope scope, PrintWriter p_out) throws java.io.IOException
	{
		try
		{
			write_if_not_null(p_out, scope.getCurrentFile().getDocumentType().getShortDisplayName());
		}
		catch (NullPointerException e)
		{
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			// Other runtime exceptions are logged with a fixed message rather than propagated, so
			// template rendering continues.
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}  // File_DocumentType_ShortDisplayName
