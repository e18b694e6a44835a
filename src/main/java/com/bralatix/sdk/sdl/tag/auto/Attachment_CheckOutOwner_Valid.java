/*
 * Evaluates, as a boolean tag condition, whether the check-out owner of the current attachment is
 * valid.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Attachment_CheckOutOwner_Valid extends BooleanTag {

	public Attachment_CheckOutOwner_Valid(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		// false is passed to the helper as its last argument, after the supplier.
		return isTrueWithDefaultErrorHandling(scope, () -> scope
			.getCurrentAttachment()
			.getCheckOutOwner()
			.isValid(),
				false);
	}
}
