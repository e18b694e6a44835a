/*
 * Writes the current reference's traction id status, looked up with the scope's context, as text
 * to the template output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TractionId_Status extends Tag
{
	public Reference_TractionId_Status(Configuration configuration) {
		super(configuration);
	}

	public final void eval	(Scope _context,
							 PrintWriter _writer) throws IOException {
		try {
			// String.valueOf turns the status into text before writing, so an object status that
			// is null is written as the string "null".
			write_if_not_null(_writer, String.valueOf(_context.getCurrentReference().getTractionId().getStatus(_context.getContext())));
		}
		catch (NullPointerException e) {
			// A null reference or traction id writes nothing and logs a warning.
			logMissingObjectWarning(_context, e);
		}
		catch (RuntimeException e) {
			logWarning(_context, e, "Unexpected SDL tag evaluation error");
		}
	}
}
