/*
 * Writes the height of the current file's icon for the current journal request, first converted to
 * text with String.valueOf; missing objects and other runtime errors are caught and logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class File_Icon_Height extends com.bralatix.sdk.sdl.Tag
{
	public final void eval(com.bralatix.sdk.sdl.Scope sdl_scope, java.io.PrintWriter response_writer) throws java.io.IOException
	{
		try
		{
			write_if_not_null(response_writer, String.valueOf(sdl_scope.getCurrentFile().getIcon(sdl_scope.getCurrentJournalRequest()).getHeight()));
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
