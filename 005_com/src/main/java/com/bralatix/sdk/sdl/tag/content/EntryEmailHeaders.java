/*
 * Gives the email header tag base class the current entry's email headers; a missing entry logs a
 * warning and gives null.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.mail.tag.EmailHeadersTag;
import com.bralatix.sdk.sdl.Scope;

public final class EntryEmailHeaders extends EmailHeadersTag<EmailHeaders> {
	@Override
	protected final EmailHeaders getValues(final Scope scope, final Scope localScope) {
		final Entry entry = scope.getCurrentEntry();
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		return entry.getEmailHeaders();
	}
}
