package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.mail.tag.EmailHeadersTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Provides the EmailHeaders of the Scope's current Entry. If there is no
 * current Entry, a warning is logged and no EmailHeaders are provided.
 */
public final class EntryEmailHeaders extends EmailHeadersTag<EmailHeaders> {

	public EntryEmailHeaders(Configuration config) {super(config);}
	
	@Override
	protected final EmailHeaders getValues(Scope scope, Scope localScope) {
		
		Entry entry = scope.getCurrentEntry();
		// With no current entry, no headers are provided.
		if (entry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		
		return entry.getEmailHeaders();
	}
}
