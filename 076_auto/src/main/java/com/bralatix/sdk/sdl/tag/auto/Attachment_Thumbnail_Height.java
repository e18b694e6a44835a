/*
 * Writes the current attachment's thumbnail height, looked up for the current journal request, as
 * text.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_Thumbnail_Height extends com.bralatix.sdk.sdl.Tag {

	public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter writer) throws java.io.IOException {
		try {
			// Concatenation with "" converts the height to its string form before it is written.
			write_if_not_null(writer, "" + scope.getCurrentAttachment().getThumbnail(scope.getCurrentJournalRequest()).getHeight());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

} // END CLASS
