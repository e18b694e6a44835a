/*
 * Writes the Base64 text of the scope's current file to the output, and logs a missing file or
 * other runtime error as a warning.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_Base64
	extends Tag
{

	public final void eval(Scope scope,PrintWriter out)	throws IOException {

		try	{
			write_if_not_null(out, scope.getCurrentFile().getBase64() );

		}
		catch (NullPointerException ex)	{
			logMissingObjectWarning(scope,ex);
		}
		catch (RuntimeException ex)	{
			logWarning(scope,ex,"Unexpected SDL tag evaluation error");
		}

	}

}
