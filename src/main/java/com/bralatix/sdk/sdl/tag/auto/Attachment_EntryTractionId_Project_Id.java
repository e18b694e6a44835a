/*
 * Renders getId() of the project under the current attachment's getEntryTractionId() as text via
 * String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

	final public class Attachment_EntryTractionId_Project_Id extends Tag {
		public Attachment_EntryTractionId_Project_Id(Configuration configuration) {
			super(configuration);
		}

		final public void
		eval(Scope scope, PrintWriter writer) throws IOException {
		try {
			// IOException is a checked exception outside RuntimeException, so neither catch below
			// handles it; eval declares it for its caller.
			write_if_not_null(writer, String.valueOf(scope.getCurrentAttachment().getEntryTractionId().getProject().getId()));
		}
		catch (NullPointerException e) {
			logMissingObjectWarning( scope, e);
		}
		catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");	
		}
		}
	}
