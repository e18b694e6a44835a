/*
 * Passes the current attachment's mimetype to write_if_not_null; a NullPointerException is logged
 * as a missing object and other runtime errors as warnings, and the exception does not propagate.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Attachment_Mimetype extends Tag {

	public final void eval(final Scope scope, final PrintWriter out) throws IOException {
		try {
			write_if_not_null(out, scope.getCurrentAttachment().getMimetype());
		} catch (final NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch (final RuntimeException e) {
			logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

}
