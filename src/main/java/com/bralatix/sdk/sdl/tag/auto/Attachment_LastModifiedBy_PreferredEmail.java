package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Tag that matches object name 'preferredEmail' in the attachment/last_modified_by parent path
 *
 */
public final class Attachment_LastModifiedBy_PreferredEmail extends Tag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_LastModifiedBy_PreferredEmail(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	public void eval(Scope scope, PrintWriter out) {
		// The preferred email lookup takes the scope's context as an argument, so the value read
		// depends on the current scope as well as the user.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getLastModifiedBy().getPreferredEmail(scope.getContext()));
	}

}
