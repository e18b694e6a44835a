/*
 * Supplies the email recipients of the current personal draft to the address-list tag.
 */
package com.bralatix.sdk.edit.tag;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.mail.tag.EmailAddressesTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraftEmailRecipients extends EmailAddressesTag {

	@Override
	protected final Iterable<EmailAddress> getValues(Scope s,
			Scope tagScope) {
		final PersonalDraft draft = PersonalDraftsTag.getCurrentPersonalDraft(s);
		// With no current draft, a warning is logged and an empty list is returned, so the tag
		// yields no addresses.
		if (draft == null) {
			logMissingObjectWarning(s, PersonalDraft.class);
			return ImmutableList.of();
		}
		return draft.getEmailRecipients();
	}

}
