/*
 * Prints the current entry's count of non-inline attachments as text for the
 * "entry.noninlineattachmentcount" tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Description of the SDL Tag "entry.noninlineattachmentcount".
 * 
 */

public final class Entry_NonInlineAttachmentCount extends Tag {

	public Entry_NonInlineAttachmentCount(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		// String.valueOf renders the count, so a count of 0 is written as the text "0".
		writeNonEmptyWithDefaultErrorHandling(
				scope,
				out,
				() -> String.valueOf(scope.getCurrentEntry().getNonInlineAttachmentCount()));
	}

}
