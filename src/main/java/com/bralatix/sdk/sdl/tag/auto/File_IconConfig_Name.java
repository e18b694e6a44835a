/*
 * Writes the name of the current file's icon config to the response through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class File_IconConfig_Name extends com.bralatix.sdk.sdl.Tag
{
	public File_IconConfig_Name(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}

	/**
	 * Only runtime exceptions are caught below, so an IOException from writing passes to the
	 * caller.
	 */
	public final void eval(com.bralatix.sdk.sdl.Scope sdl_scope, java.io.PrintWriter response_writer) throws java.io.IOException
	{
		try
		{
			write_if_not_null(response_writer, sdl_scope.getCurrentFile().getIconConfig().getName());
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
