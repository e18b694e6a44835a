/*
 * Writes the project id of the current attachment, converted with String.valueOf, through
 * write_if_not_null; a NullPointerException is logged as a missing object, other runtime errors as
 * warnings.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_Project_Id extends Tag {

	public final void eval(final Scope scope, final PrintWriter out) throws IOException {
		try {
			write_if_not_null(out, String.valueOf(scope.getCurrentAttachment().getProject().getId()));
		} catch (final NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (final RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
