/*
 * Evaluates a tag that passes the content id of the current attachment's thumbnail, looked up for
 * the current journal request, to write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Attachment_Thumbnail_ContentId extends com.bralatix.sdk.sdl.Tag {
	public Attachment_Thumbnail_ContentId(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}


	public final void eval(com.bralatix.sdk.sdl.Scope scope, java.io.PrintWriter writer) throws java.io.IOException {
		try {
			write_if_not_null(writer, scope.getCurrentAttachment().getThumbnail(scope.getCurrentJournalRequest()).getContentId());
		} catch (NullPointerException e) {
			// A null anywhere along the chain is logged as a missing-object warning here instead
			// of reaching the caller.
			logMissingObjectWarning(scope, e);
		} catch(RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error");
		}
	}

} // END CLASS
