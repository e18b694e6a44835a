/*
 * Writes the name reached through the current attachment's getEntryTractionId() chain to the
 * writer, and logs a warning instead of failing when any link in that chain is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

	final public class Attachment_EntryTractionId_Name extends Tag {
		public Attachment_EntryTractionId_Name(Configuration configuration) {
			super(configuration);
		}

		final public void
		eval(Scope scope, PrintWriter writer) throws IOException {
		try {
			write_if_not_null(writer, scope.getCurrentAttachment().getEntryTractionId().getName());
		}
		catch (NullPointerException e) {
			// Reached when any object in the chain is null, so nothing is written.
			logMissingObjectWarning( scope, e);
		}
		catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");	
		}
		}
	}
