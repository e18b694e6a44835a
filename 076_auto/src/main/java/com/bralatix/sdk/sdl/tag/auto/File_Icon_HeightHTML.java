/*
 * Writes the HeightHTML value of the current file's icon, fetched with the current journal
 * request; a null link in the chain is logged as a missing-object warning and writes nothing.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class File_Icon_HeightHTML extends com.bralatix.sdk.sdl.Tag
{
	public final void eval(com.bralatix.sdk.sdl.Scope sdl_scope, java.io.PrintWriter response_writer) throws java.io.IOException
	{
		try
		{
			write_if_not_null(response_writer, sdl_scope.getCurrentFile().getIcon(sdl_scope.getCurrentJournalRequest()).getHeightHTML());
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
