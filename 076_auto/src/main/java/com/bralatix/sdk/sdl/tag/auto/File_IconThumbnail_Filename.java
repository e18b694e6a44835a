/*
 * Writes the filename of the current file's icon thumbnail chosen for the current journal request;
 * a missing file or thumbnail becomes a logged missing-object warning, not an exception.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class File_IconThumbnail_Filename extends com.bralatix.sdk.sdl.Tag
{
	public final void eval(com.bralatix.sdk.sdl.Scope sdl_scope, java.io.PrintWriter response_writer) throws java.io.IOException
	{
		try
		{
			write_if_not_null(response_writer, sdl_scope.getCurrentFile().getIconThumbnail(sdl_scope.getCurrentJournalRequest()).getFilename());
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
