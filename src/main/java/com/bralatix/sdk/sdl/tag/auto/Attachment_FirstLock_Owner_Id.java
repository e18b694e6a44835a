package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Tag that matches object name 'id' in the attachment/first_lock/owner parent path
 *
 */
public final class Attachment_FirstLock_Owner_Id extends Tag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_FirstLock_Owner_Id(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	public void eval(Scope scope, PrintWriter out) {
		// String.valueOf converts the owner id to text, so an id such as 7 is written as "7"
		// rather than passed as a number.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentAttachment().getFirstLock().getOwner().getId()));
	}

}
