/*
 * Writes the string form of getLatest on the current attachment's traction id, resolved with the
 * scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId_Latest extends com.bralatix.sdk.sdl.Tag {

	public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter writer) throws java.io.IOException {
		try {
			// getLatest needs the scope's context, unlike getId and getFqid, which take no
			// argument.
			write_if_not_null(writer, "" + scope.getCurrentAttachment().getTractionId().getLatest(scope.getContext()));
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

} // END CLASS
