/*
 * Writes the formatted size from the current file's directory size object to the output stream.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_DirectorySize_FormattedSize extends Tag {

	public final void eval(Scope scope, PrintWriter p_out) throws java.io.IOException
	{
		try
		{
			write_if_not_null(p_out, scope.getCurrentFile().getDirectorySize().getFormattedSize());
		}
		catch (NullPointerException e)
		{
			// This catch must come before the RuntimeException one, because NullPointerException
			// is a subclass of it and the reverse order would not compile.
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}  // File_DirectorySize_FormattedSize
