/*
 * Writes the current file's download URL, built with the URL generator taken from the same scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_DownloadURL extends Tag {

	public final void eval(Scope scope, PrintWriter p_out) throws java.io.IOException
	{
		try
		{
			// The file is obtained before the generator is fetched, so a null current file skips
			// the generator lookup entirely.
			write_if_not_null(p_out, scope.getCurrentFile().getDownloadURL(scope.getCurrentUrlGenerator()));
		}
		catch (NullPointerException e)
		{
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}  // File_DownloadURL
