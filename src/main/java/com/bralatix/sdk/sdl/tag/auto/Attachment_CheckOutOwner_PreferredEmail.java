/*
 * Writes the preferred email of the current attachment's check-out owner, resolved using the
 * scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_CheckOutOwner_PreferredEmail extends Tag {

	public Attachment_CheckOutOwner_PreferredEmail(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// scope.getContext() is read inside the supplier, at the same moment as the owner lookup.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope
			.getCurrentAttachment()
			.getCheckOutOwner()
			.getPreferredEmail(scope.getContext()));
	}
}
