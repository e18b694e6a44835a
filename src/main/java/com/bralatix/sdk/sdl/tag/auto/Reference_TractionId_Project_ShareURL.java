/*
 * Writes the share URL of the current reference's traction id project to the template output,
 * building the URL with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TractionId_Project_ShareURL extends Tag
{
	public Reference_TractionId_Project_ShareURL(Configuration configuration) {
		super(configuration);
	}

	public final void eval	(Scope _context,
							 PrintWriter _writer) throws IOException {
		try {
			write_if_not_null(_writer, _context.getCurrentReference().getTractionId().getProject().getShareURL(_context.getCurrentUrlGenerator()));
		}
		catch (NullPointerException e) {
			logMissingObjectWarning(_context, e);
		}
		catch (RuntimeException e) {
			logWarning(_context, e, "Unexpected SDL tag evaluation error");
		}
	}
}
