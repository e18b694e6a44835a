package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Tag that matches object name 'displayName' in the attachment/last_modified_by parent path
 *
 */
public final class Attachment_LastModifiedBy_DisplayName extends Tag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_LastModifiedBy_DisplayName(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	public void eval(Scope scope, PrintWriter out) {
		// Reads the last modifying user's display name; the chain is evaluated lazily inside the
		// supplier passed to the non-empty writer.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getLastModifiedBy().getDisplayName());
	}

}
