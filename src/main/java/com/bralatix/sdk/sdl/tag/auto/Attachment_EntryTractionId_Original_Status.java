/*
 * Renders the status of the original reached from the current attachment's getEntryTractionId(),
 * computed with the scope's context and turned into text by String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

	final public class Attachment_EntryTractionId_Original_Status extends Tag {
		public Attachment_EntryTractionId_Original_Status(Configuration configuration) {
			super(configuration);
		}

		final public void
		eval(Scope scope, PrintWriter writer) throws IOException {
		try {
			write_if_not_null(writer, String.valueOf(scope.getCurrentAttachment().getEntryTractionId().getOriginal().getStatus(scope.getContext())));
		}
		catch (NullPointerException e) {
			// Reached when the scope, the attachment, the getEntryTractionId() result or the
			// original is null; the warning takes the place of any output.
			logMissingObjectWarning( scope, e);
		}
		catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");	
		}
		}
	}
