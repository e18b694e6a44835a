package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Scope-defining tag that matches scope object name 
 * 'extension' in the 'attachment' category
 *
 */
public final class Attachment_Extension extends Tag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_Extension(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	public void eval(Scope scope, PrintWriter out) {
		// The extension is passed as the supplier's result unchanged; writing goes through the
		// non-empty helper with its default error handling.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getExtension());
	}

}
