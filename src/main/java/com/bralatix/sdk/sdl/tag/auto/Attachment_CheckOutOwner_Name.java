/*
 * Writes the name of the user who has the scope's current attachment checked out.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_CheckOutOwner_Name extends Tag {

	public Attachment_CheckOutOwner_Name(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// The chain is walked only when the helper calls the supplier.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope
			.getCurrentAttachment()
			.getCheckOutOwner()
			.getName());
	}
}
