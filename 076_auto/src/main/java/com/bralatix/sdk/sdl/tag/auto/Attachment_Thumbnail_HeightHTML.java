/*
 * Writes the thumbnail's getHeightHTML result for the current attachment and journal request,
 * passing it on unconverted.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_Thumbnail_HeightHTML extends com.bralatix.sdk.sdl.Tag {

	public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter writer) throws java.io.IOException {
		try {
			// No "" concatenation is applied here, so a null result reaches write_if_not_null
			// unchanged.
			write_if_not_null(writer, scope.getCurrentAttachment().getThumbnail(scope.getCurrentJournalRequest()).getHeightHTML());
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

} // END CLASS
