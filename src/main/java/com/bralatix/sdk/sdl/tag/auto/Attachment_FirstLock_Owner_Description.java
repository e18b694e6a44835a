package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Tag that matches object name 'description' in the attachment/first_lock/owner parent path
 *
 */
public final class Attachment_FirstLock_Owner_Description extends Tag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_FirstLock_Owner_Description(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	public void eval(Scope scope, PrintWriter out) {
		// The three-step chain to the owner's description runs inside the supplier, so a failure
		// at any step reaches the helper's default error handling.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getFirstLock().getOwner().getDescription());
	}

}
