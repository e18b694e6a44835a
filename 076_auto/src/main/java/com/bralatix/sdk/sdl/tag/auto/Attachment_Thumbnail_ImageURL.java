/*
 * Writes the image URL of the current attachment's thumbnail, using the scope's current journal
 * request and current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_Thumbnail_ImageURL extends com.bralatix.sdk.sdl.Tag {

	public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter writer) throws java.io.IOException {
		try {
			// Three scope values feed this chain: the attachment, the journal request for the
			// thumbnail, and the URL generator for the address.
			write_if_not_null(writer, scope.getCurrentAttachment().getThumbnail(scope.getCurrentJournalRequest()).getImageURL(scope.getCurrentUrlGenerator()));
		} catch (NullPointerException e) {
			logMissingObjectWarning(scope, e);
		} catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

} // END CLASS
