/*
 * Writes the current file's embedding URL, built with the URL generator taken from the same scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_EmbeddingURL extends Tag {

	public final void eval(Scope scope, PrintWriter p_out) throws java.io.IOException
	{
		try
		{
			// If the generator or the file throws a runtime exception, the exception is logged and
			// nothing is written.
			write_if_not_null(p_out, scope.getCurrentFile().getEmbeddingURL(scope.getCurrentUrlGenerator()));
		}
		catch (NullPointerException e)
		{
			logMissingObjectWarning(scope, e);
		}
		catch (RuntimeException e)
		{
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}  // File_EmbeddingURL
