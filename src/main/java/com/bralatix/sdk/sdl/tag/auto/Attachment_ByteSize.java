/*
 * Writes the byte size of the scope's current attachment as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_ByteSize extends Tag {

	public Attachment_ByteSize(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// Inside the deferred lookup, String.valueOf converts the size into the String the
		// supplier returns.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope
			.getCurrentAttachment()
			.getByteSize()));
	}
}
