/*
 * Writes the thumbnail's getWidthHTML result for the current attachment and journal request
 * without converting it.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_Thumbnail_WidthHTML extends com.bralatix.sdk.sdl.Tag {

	public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter writer) throws java.io.IOException {
		try {
			write_if_not_null(writer, scope.getCurrentAttachment().getThumbnail(scope.getCurrentJournalRequest()).getWidthHTML());
		} catch (NullPointerException e) {
			// Logged as a missing object when the attachment or its thumbnail is null, or when a
			// getter throws NullPointerException.
			logMissingObjectWarning(scope, e);
		} catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

} // END CLASS
