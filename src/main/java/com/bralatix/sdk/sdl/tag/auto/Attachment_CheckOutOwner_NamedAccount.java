/*
 * Evaluates, as a boolean tag condition, whether the current attachment's check-out owner is a
 * named account.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Attachment_CheckOutOwner_NamedAccount extends BooleanTag {

	public Attachment_CheckOutOwner_NamedAccount(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		// The helper receives the scope, the supplier that reads isNamedAccount, and false last.
		return isTrueWithDefaultErrorHandling(scope, () -> scope
			.getCurrentAttachment()
			.getCheckOutOwner()
			.isNamedAccount(),
				false);
	}
}
