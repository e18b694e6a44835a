/*
 * Hands the user who has the current attachment checked out to the user-tag base class via
 * getUser.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractUserTag;

public final class Attachment_CheckOutOwner extends AbstractUserTag {

	public Attachment_CheckOutOwner(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final User getUser(Scope scope) {
		// The lambda reads the owner lazily, and null is passed as the helper's final argument.
		return getObjectWithDefaultErrorHandling(
				scope,
				() -> scope
					.getCurrentAttachment()
					.getCheckOutOwner(),
				null);
	}
}
