/*
 * Outputs the size summary held by the current file's directory size object.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_DirectorySize_SizeSummary extends Tag {

	public final void eval(Scope scope, PrintWriter p_out) throws java.io.IOException
	{
		try
		{
			write_if_not_null(p_out, scope.getCurrentFile().getDirectorySize().getSizeSummary());
		}
		catch (NullPointerException e)
		{
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			// Any other runtime failure from the getter chain is logged with a fixed message, and
			// eval then returns normally, so the caller carries on.
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}  // File_DirectorySize_SizeSummary
