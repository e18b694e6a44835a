/*
 * Writes the current file's icon config as text to the response, logging failures instead of
 * letting them propagate.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class File_IconConfig extends com.bralatix.sdk.sdl.Tag
{
	public File_IconConfig(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}

	public final void eval(com.bralatix.sdk.sdl.Scope sdl_scope, java.io.PrintWriter response_writer) throws java.io.IOException
	{
		try
		{
			// String.valueOf turns a null icon config into the text "null", so that value is
			// written rather than skipped.
			write_if_not_null(response_writer, String.valueOf(sdl_scope.getCurrentFile().getIconConfig()));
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
