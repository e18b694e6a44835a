/*
 * Writes the description of the user who has the current file checked out, and logs a missing file
 * or owner as a warning.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_CheckOutOwner_Description
	extends Tag
{
	public final void eval(Scope scope,PrintWriter out)	throws IOException	{

		try	{
			// Dereferences the file and then the owner, so a null at either step is handled by the
			// first catch.
			write_if_not_null(out, scope.getCurrentFile().getCheckOutOwner().getDescription() );

		}
		catch (NullPointerException ex)	{
			logMissingObjectWarning(scope,ex);
		}
		catch (RuntimeException ex)	{
			logWarning(scope,ex,"Unexpected SDL tag evaluation error");
		}

	}
}
