/*
 * Writes the current file's Icon12 HeightHTML value to the response through write_if_not_null; a
 * null file or Icon12 raises NullPointerException, which is logged as a missing-object warning and
 * writes nothing.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class File_Icon12_HeightHTML extends com.bralatix.sdk.sdl.Tag
{
	public final void eval(com.bralatix.sdk.sdl.Scope sdl_scope, java.io.PrintWriter response_writer) throws java.io.IOException
	{
		try
		{
			write_if_not_null(response_writer, sdl_scope.getCurrentFile().getIcon12().getHeightHTML());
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
