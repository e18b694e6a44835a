/*
 * Writes the current file's Icon12 WidthHTML value through write_if_not_null; other runtime
 * failures are caught, logged with a generic evaluation message, and leave the response unchanged.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class File_Icon12_WidthHTML extends com.bralatix.sdk.sdl.Tag
{
	public final void eval(com.bralatix.sdk.sdl.Scope sdl_scope, java.io.PrintWriter response_writer) throws java.io.IOException
	{
		try
		{
			write_if_not_null(response_writer, sdl_scope.getCurrentFile().getIcon12().getWidthHTML());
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
