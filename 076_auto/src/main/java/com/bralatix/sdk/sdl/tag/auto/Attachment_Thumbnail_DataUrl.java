/*
 * Emits the data URL of the current attachment's thumbnail for the current journal request,
 * logging a warning if the chain fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_Thumbnail_DataUrl extends com.bralatix.sdk.sdl.Tag {

	public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter writer) throws java.io.IOException {
		try {
			// A null thumbnail for this request ends the chain with a NullPointerException, so
			// nothing is written.
			write_if_not_null(writer, scope.getCurrentAttachment().getThumbnail(scope.getCurrentJournalRequest()).getDataUrl());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

} // END CLASS
