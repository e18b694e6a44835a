/*
 * Supplies a sections tag with the sections of the email alert that an enclosing tag put in scope,
 * asking that alert for them with the scope's context.
 */
package com.bralatix.emailalert.sdl.tag;

import com.bralatix.emailalert.EmailAlert;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.SectionsTag;
import com.bralatix.sdk.view.Section;

/**
 * Returns the sections defined for the alert found within 
 * the scope.
 */
public final class EmailAlertSections extends SectionsTag {
	
	@Override
	public final Iterable<? extends Section> getSections(final Scope scope) {
		final EmailAlert alert = scope.getCurrent(EmailAlert.class);
		// With no email alert in scope, this logs a missing-object warning and returns null
		// instead of any sections.
		if (alert == null) {
			logMissingObjectWarning(scope, EmailAlert.class);
			return null;
		} else {
			return alert.getSections(scope.getContext());
		}
	}
}
