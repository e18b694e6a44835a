/*
 * Writes the full name of the current attachment's check-out owner, read from the scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_CheckOutOwner_FullName extends Tag {

	public Attachment_CheckOutOwner_FullName(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// getCurrentAttachment, getCheckOutOwner and getFullName are all deferred into the
		// supplier.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope
			.getCurrentAttachment()
			.getCheckOutOwner()
			.getFullName());
	}
}
