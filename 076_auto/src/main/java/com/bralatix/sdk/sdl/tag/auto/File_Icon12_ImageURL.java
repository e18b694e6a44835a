/*
 * Writes the Icon12 image URL of the current file, built with the scope's current URL generator; a
 * null link anywhere in the chain is caught and logged as a missing object.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class File_Icon12_ImageURL extends com.bralatix.sdk.sdl.Tag
{
	public final void eval(com.bralatix.sdk.sdl.Scope sdl_scope, java.io.PrintWriter response_writer) throws java.io.IOException
	{
		try
		{
			write_if_not_null(response_writer, sdl_scope.getCurrentFile().getIcon12().getImageURL(sdl_scope.getCurrentUrlGenerator()));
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
