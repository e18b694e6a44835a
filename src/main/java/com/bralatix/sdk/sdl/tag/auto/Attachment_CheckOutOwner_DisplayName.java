/*
 * Writes the display name of the user who has the current attachment checked out.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_CheckOutOwner_DisplayName extends Tag {

	public Attachment_CheckOutOwner_DisplayName(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// Wrapping the chain in a lambda makes any exception along it surface within the helper's
		// call.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope
			.getCurrentAttachment()
			.getCheckOutOwner()
			.getDisplayName());
	}
}
