/*
 * Writes the content id of the scope's current attachment to the tag output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_ContentId extends Tag {

	public Attachment_ContentId(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// The supplier returns getContentId's value directly and reads it when the helper calls
		// it.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope
			.getCurrentAttachment()
			.getContentId());
	}
}
