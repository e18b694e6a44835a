/*
 * Writes the type name of the current reference straight to the writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TypeName extends Tag
{
	public final void eval	(Scope _context,
							 PrintWriter _writer) throws IOException {
		try {
			write_if_not_null(_writer, _context.getCurrentReference().getTypeName());
		}
		catch (NullPointerException e) {
			logMissingObjectWarning(_context, e);
		}
		catch (RuntimeException e) {
			logWarning(_context, e, "Unexpected SDL tag evaluation error");
		}
	}
}
