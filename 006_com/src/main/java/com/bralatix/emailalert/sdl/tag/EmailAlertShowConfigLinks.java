package com.bralatix.emailalert.sdl.tag;

import com.bralatix.emailalert.EmailAlert;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Returns true if the configuration links should be shown for
 * the alert found within the scope.
 */
public final class EmailAlertShowConfigLinks extends BooleanTag {
	
	@Override
	public final boolean isTrue(final Scope scope) {
		final EmailAlert alert = scope.getCurrent(EmailAlert.class);
		if (alert == null) {
			return false;
		} else {
			// Anonymous or unnamed users never see configuration links.
			if (scope.getContext().getUser().isNamedAccount()) {
				return alert.showConfigurationLinks(scope.getContext());
			} else {
				return false;
			}
		}
	}
}
