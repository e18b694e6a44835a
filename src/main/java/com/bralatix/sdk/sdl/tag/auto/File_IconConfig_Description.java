/*
 * Writes the description of the current file's icon config to the response through
 * write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class File_IconConfig_Description extends com.bralatix.sdk.sdl.Tag
{
	public File_IconConfig_Description(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}

	public final void eval(com.bralatix.sdk.sdl.Scope sdl_scope, java.io.PrintWriter response_writer) throws java.io.IOException
	{
		try
		{
			write_if_not_null(response_writer, sdl_scope.getCurrentFile().getIconConfig().getDescription());
		}
		catch(NullPointerException ex)
		{
			// A null current file or icon config lands here, so evaluation ends with a
			// missing-object warning instead of an exception.
			logMissingObjectWarning(sdl_scope, ex);
		}
		catch(RuntimeException ex)
		{
			logWarning(sdl_scope, ex, "Unexpected SDL tag evaluation error");
		}
	}
}
