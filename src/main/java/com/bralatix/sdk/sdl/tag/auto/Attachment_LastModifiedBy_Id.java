package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Tag that matches object name 'id' in the attachment/last_modified_by parent path
 *
 */
public final class Attachment_LastModifiedBy_Id extends Tag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_LastModifiedBy_Id(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	public void eval(Scope scope, PrintWriter out) {
		// String.valueOf converts the user id to text, so an id such as 7 is written as "7" rather
		// than passed as a number.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentAttachment().getLastModifiedBy().getId()));
	}

}
