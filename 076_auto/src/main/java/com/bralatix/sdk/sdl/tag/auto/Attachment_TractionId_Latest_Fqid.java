/*
 * Writes the Fqid of the getLatest result for the current attachment's traction id as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_TractionId_Latest_Fqid extends com.bralatix.sdk.sdl.Tag {

	public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter writer) throws java.io.IOException {
		try {
			write_if_not_null(writer, "" + scope.getCurrentAttachment().getTractionId().getLatest(scope.getContext()).getFqid());
		} catch (NullPointerException e) {
			// A null attachment, traction id or getLatest result is logged as a missing object;
			// other runtime errors get the generic warning.
			logMissingObjectWarning(scope, e);
		} catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

} // END CLASS
