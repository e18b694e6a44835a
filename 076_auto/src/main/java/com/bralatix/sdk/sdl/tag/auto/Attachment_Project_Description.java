/*
 * Passes the description of the current attachment's project, looked up with the scope's context,
 * to write_if_not_null; a NullPointerException is logged as a missing object, other runtime errors
 * as warnings.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_Project_Description extends Tag {

	public final void eval(final Scope scope, final PrintWriter out) throws IOException {
		try {
			write_if_not_null(out, scope.getCurrentAttachment().getProject().getDescription(scope.getContext()));
		} catch (final NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (final RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
