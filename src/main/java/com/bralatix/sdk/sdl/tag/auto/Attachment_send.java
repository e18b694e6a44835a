/*
 * Tag that calls send() on the current attachment for its effect only.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_send extends Tag {

	public Attachment_send(Configuration configuration) {
		super(configuration);
	}
	
	/**
	 * Nothing is written to out; the send call runs inside the inherited error-handling helper.
	 */
	@Override
	public final void eval(Scope scope, final PrintWriter out) {
		runWithDefaultErrorHandling(scope,
			() -> scope.getCurrentAttachment().send());
	}

}
