/*
 * Writes the charset of the scope's current attachment as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_Charset extends Tag {

	public Attachment_Charset(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// String.valueOf gives the charset's string form, so the supplier returns a String
		// whatever getCharset returns.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope
			.getCurrentAttachment()
			.getCharset()));
	}
}
