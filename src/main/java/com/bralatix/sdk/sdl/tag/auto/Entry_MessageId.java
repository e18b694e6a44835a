/*
 * Writes the current entry's message id to the output writer when the "entry.messageid" tag is
 * evaluated.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Description of the SDL Tag "entry.messageid".
 * 
 */

public final class Entry_MessageId extends Tag {

	public Entry_MessageId(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// Because the read is a lambda, any exception it raises surfaces within the helper's call.
		writeNonEmptyWithDefaultErrorHandling(
				scope,
				out,
				() -> scope.getCurrentEntry().getMessageId());
	}

}
