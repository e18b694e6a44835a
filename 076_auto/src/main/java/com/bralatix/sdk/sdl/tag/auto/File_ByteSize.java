/*
 * Writes the byte size of the current file as decimal text, and logs a missing file or other
 * runtime errors.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_ByteSize
	extends Tag
{

	public final void eval(Scope scope,PrintWriter out)	throws IOException	{

		try	{
			// String.valueOf converts the size to text, for example 2048 becomes "2048", before it
			// is passed to write_if_not_null.
			write_if_not_null(out, String.valueOf(scope.getCurrentFile().getByteSize()) );

		}
		catch (NullPointerException ex)	{
			logMissingObjectWarning(scope,ex);
		}
		catch (RuntimeException ex)	{
			logWarning(scope,ex,"Unexpected SDL tag evaluation error");
		}

	}

}
