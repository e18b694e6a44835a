/*
 * Writes the id of the current attachment's check-out owner, converted to text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_CheckOutOwner_Id extends Tag {

	public Attachment_CheckOutOwner_Id(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// String.valueOf converts the id into the String the supplier returns to the helper.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope
			.getCurrentAttachment()
			.getCheckOutOwner()
			.getId()));
	}
}
