/*
 * Writes the handle of the check-out owner of the scope's current attachment.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_CheckOutOwner_Handle extends Tag {

	public Attachment_CheckOutOwner_Handle(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// The supplier returns the handle as it is, without String.valueOf.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope
			.getCurrentAttachment()
			.getCheckOutOwner()
			.getHandle());
	}
}
