package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Scope-defining tag that matches scope object name 
 * 'remainingTime' in the 'attachment/first_lock' parent category
 *
 */
public final class Attachment_FirstLock_RemainingTime extends Tag {

	/**
	 * Regular constructor
	 * 
	 * @param configuration
	 */
	public Attachment_FirstLock_RemainingTime(Configuration configuration) {
		super(configuration);
	}

	/*
	 * Tag overrides
	 */

	@Override
	public void eval(Scope scope, PrintWriter out) {
		// Remaining time is read from the attachment's first lock and handed to the non-empty
		// writer, with the whole chain run inside the supplier.
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getFirstLock().getRemainingTime());
	}

}
