/*
 * Answers, as a BooleanTag, whether the custom label action in scope requires confirmation.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Does this action require confirmation for the user?
 */
public final class CustomLabelAction_requiresConfirmation
extends BooleanTag {

	public CustomLabelAction_requiresConfirmation(Configuration aConfiguration) {
		super(aConfiguration);
	}

	@Override
	public final boolean isTrue(Scope aScope) {
		// The lookup runs inside the supplier, and false is handed to the helper as the default
		// alongside it.
		return isTrueWithDefaultErrorHandling(aScope, () -> {
			return aScope.getCurrent(CustomLabelAction.class).requiresConfirmation();
		}, false);
	}

}
