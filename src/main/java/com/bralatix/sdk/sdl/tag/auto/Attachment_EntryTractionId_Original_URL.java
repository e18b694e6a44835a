/*
 * Writes the URL of the original reached from the current attachment's getEntryTractionId(), built
 * with the scope's current URL generator and passed unconverted to write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

	final public class Attachment_EntryTractionId_Original_URL extends Tag {
		public Attachment_EntryTractionId_Original_URL(Configuration configuration) {
			super(configuration);
		}

		final public void
		eval(Scope scope, PrintWriter writer) throws IOException {
		try {
			// scope.getCurrentUrlGenerator() is evaluated only after getOriginal() returns,
			// because Java evaluates the receiver before the arguments.
			write_if_not_null(writer, scope.getCurrentAttachment().getEntryTractionId().getOriginal().getURL(scope.getCurrentUrlGenerator()));
		}
		catch (NullPointerException e) {
			logMissingObjectWarning( scope, e);
		}
		catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");	
		}
		}
	}
