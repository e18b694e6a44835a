package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Scope-defining tag that matches scope object name 
 * 'entryTractionId' in the 'attachment' category
 *
 */
public final class Attachment_EntryTractionId extends Tag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_EntryTractionId(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	public void eval(Scope scope, PrintWriter out) {
		// String.valueOf turns the id into text before writing, so a numeric id such as 42 is
		// written as "42"; the helper supplies the default handling when the lookup fails.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentAttachment().getEntryTractionId()));
	}

}
