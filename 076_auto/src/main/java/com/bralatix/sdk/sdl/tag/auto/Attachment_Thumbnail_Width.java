/*
 * Writes the current attachment's thumbnail width, obtained for the current journal request, as
 * text to the writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_Thumbnail_Width extends com.bralatix.sdk.sdl.Tag {

	public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter writer) throws java.io.IOException {
		try {
			// Prefixing "" converts the width to text before it is handed to write_if_not_null.
			write_if_not_null(writer, "" + scope.getCurrentAttachment().getThumbnail(scope.getCurrentJournalRequest()).getWidth());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

} // END CLASS
