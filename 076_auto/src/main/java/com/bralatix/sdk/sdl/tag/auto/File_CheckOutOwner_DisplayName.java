/*
 * Writes the display name of the current file's check-out owner, and turns a missing file, a
 * missing owner or other errors into warnings.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_CheckOutOwner_DisplayName
	extends Tag
{
	public final void eval(Scope scope,PrintWriter out)	throws IOException	{

		try	{
			// A file with no check-out owner makes getDisplayName() dereference null; that is
			// logged as a missing object and nothing is written.
			write_if_not_null(out, scope.getCurrentFile().getCheckOutOwner().getDisplayName() );

		}
		catch (NullPointerException ex)	{
			logMissingObjectWarning(scope,ex);
		}
		catch (RuntimeException ex)	{
			logWarning(scope,ex,"Unexpected SDL tag evaluation error");
		}

	}

}
