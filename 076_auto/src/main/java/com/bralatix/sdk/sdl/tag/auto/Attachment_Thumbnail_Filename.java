/*
 * Writes the filename of the current attachment's thumbnail, looked up for the scope's journal
 * request, to the writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_Thumbnail_Filename extends com.bralatix.sdk.sdl.Tag {

	public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter writer) throws java.io.IOException {
		try {
			write_if_not_null(writer, scope.getCurrentAttachment().getThumbnail(scope.getCurrentJournalRequest()).getFilename());
		} catch (NullPointerException e) {
			// Any NullPointerException in the lookup chain is logged as a missing object, and
			// evaluation ends without output.
			logMissingObjectWarning(scope, e);
		} catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

} // END CLASS
