/*
 * Writes the URL of the current file's image: the image is fetched with the current journal
 * request and the URL is built with the current URL generator; NullPointerException is logged as
 * missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class File_Image_ImageURL extends com.bralatix.sdk.sdl.Tag
{
	public final void eval(com.bralatix.sdk.sdl.Scope sdl_scope, java.io.PrintWriter response_writer) throws java.io.IOException
	{
		try
		{
			write_if_not_null(response_writer, sdl_scope.getCurrentFile().getImage(sdl_scope.getCurrentJournalRequest()).getImageURL(sdl_scope.getCurrentUrlGenerator()));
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
