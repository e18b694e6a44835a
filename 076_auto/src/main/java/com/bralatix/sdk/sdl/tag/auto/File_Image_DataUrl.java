/*
 * Writes the data URL of the current file's image for the current journal request through
 * write_if_not_null; runtime failures are caught, logged through the scope, and produce no output.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class File_Image_DataUrl extends com.bralatix.sdk.sdl.Tag
{
	public final void eval(com.bralatix.sdk.sdl.Scope sdl_scope, java.io.PrintWriter response_writer) throws java.io.IOException
	{
		try
		{
			write_if_not_null(response_writer, sdl_scope.getCurrentFile().getImage(sdl_scope.getCurrentJournalRequest()).getDataUrl());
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
