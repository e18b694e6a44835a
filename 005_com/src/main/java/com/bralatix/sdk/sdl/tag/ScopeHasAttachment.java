/*
 * Condition tag that is true when the scope reports a current attachment, using the null test
 * inherited from ScopeHasCurrent.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.sdl.Scope;

public final class ScopeHasAttachment extends ScopeHasCurrent<Attachment> {
	public ScopeHasAttachment(Configuration config) {
		super(config);
	}


	@Override
	protected final Attachment getCurrent(Scope scope) {
		return scope.getCurrentAttachment();
	}

}
