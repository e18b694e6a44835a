/*
 * Writes the current file's display URL, built with the URL generator taken from the same scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_DisplayURL extends Tag {

	public final void eval(Scope scope, PrintWriter p_out) throws java.io.IOException
	{
		try
		{
			// Java evaluates the receiver before the arguments, so a null current file throws
			// before the generator is even fetched.
			write_if_not_null(p_out, scope.getCurrentFile().getDisplayURL(scope.getCurrentUrlGenerator()));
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

}  // File_DisplayURL
