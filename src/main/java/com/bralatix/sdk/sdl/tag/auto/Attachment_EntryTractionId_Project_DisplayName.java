/*
 * Writes getDisplayName() of the project reached through the current attachment's
 * getEntryTractionId(), and hands the value unconverted to write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

	final public class Attachment_EntryTractionId_Project_DisplayName extends Tag {
		public Attachment_EntryTractionId_Project_DisplayName(Configuration configuration) {
			super(configuration);
		}

		final public void
		eval(Scope scope, PrintWriter writer) throws IOException {
		try {
			write_if_not_null(writer, scope.getCurrentAttachment().getEntryTractionId().getProject().getDisplayName());
		}
		catch (NullPointerException e) {
			// A null attachment, getEntryTractionId() result or project is logged as a missing
			// object instead of breaking evaluation.
			logMissingObjectWarning( scope, e);
		}
		catch (RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");	
		}
		}
	}
