/*
 * Writes the content id of the current file's icon to the response through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class File_Icon_ContentId extends com.bralatix.sdk.sdl.Tag
{
	public File_Icon_ContentId(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}

	public final void eval(com.bralatix.sdk.sdl.Scope sdl_scope, java.io.PrintWriter response_writer) throws java.io.IOException
	{
		try
		{
			// The icon is fetched with the scope's current journal request; a null file or icon
			// ends in the missing-object warning below.
			write_if_not_null(response_writer, sdl_scope.getCurrentFile().getIcon(sdl_scope.getCurrentJournalRequest()).getContentId());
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
