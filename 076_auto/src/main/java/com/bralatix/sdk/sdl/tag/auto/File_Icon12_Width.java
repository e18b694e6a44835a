/*
 * Writes the current file's Icon12 width to the response, turned into text with String.valueOf
 * first; any NullPointerException from the chain is logged as a missing-object warning.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class File_Icon12_Width extends com.bralatix.sdk.sdl.Tag
{
	public final void eval(com.bralatix.sdk.sdl.Scope sdl_scope, java.io.PrintWriter response_writer) throws java.io.IOException
	{
		try
		{
			write_if_not_null(response_writer, String.valueOf(sdl_scope.getCurrentFile().getIcon12().getWidth()));
		}
		catch(NullPointerException ex)
		{
			logMissingObjectWarning(sdl_scope, ex);
		}
		catch(RuntimeException ex)
		{
			logWarning(sdl_scope, ex, "Unexpected SDL tag evaluation error");
		}
	}
}
