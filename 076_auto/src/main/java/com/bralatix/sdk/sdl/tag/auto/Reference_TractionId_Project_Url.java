/*
 * Writes the URL of the project behind the current reference's traction id, built with the scope's
 * current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TractionId_Project_Url extends Tag
{
	public final void eval	(Scope _context,
							 PrintWriter _writer) throws IOException {
		try {
			write_if_not_null(_writer, _context.getCurrentReference().getTractionId().getProject().getUrl(_context.getCurrentUrlGenerator()));
		}
		catch (NullPointerException e) {
			logMissingObjectWarning(_context, e);
		}
		catch (RuntimeException e) {
			logWarning(_context, e, "Unexpected SDL tag evaluation error");
		}
	}
}
