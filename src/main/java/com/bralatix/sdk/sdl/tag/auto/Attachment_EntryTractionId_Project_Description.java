/*
 * Writes the description of the project under the current attachment's getEntryTractionId(), with
 * getDescription given the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

	final public class Attachment_EntryTractionId_Project_Description extends Tag {
		public Attachment_EntryTractionId_Project_Description(Configuration configuration) {
			super(configuration);
		}

		final public void
		eval(Scope scope, PrintWriter writer) throws IOException {
		try {
			// The call spans two lines but is one expression, so a null anywhere up to the project
			// throws before the write and lands in the first catch.
			write_if_not_null(writer, scope.getCurrentAttachment().getEntryTractionId().getProject().getDescription(scope.
			getContext()));
		}
		catch (NullPointerException e) {
			logMissingObjectWarning( scope, e);
		}
		catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");	
		}
		}
	}
