/*
 * Supplies the address list for the base email-addresses tag from the PersonalDraft set as current
 * on the calling scope.
 */
package com.bralatix.sdk.edit.tag;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EmailAddress;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.mail.tag.EmailAddressesTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * The currently scoped {@link PersonalDraft}'s email recipients.
 */
public final class PersonalDraftEmailRecipients extends EmailAddressesTag
{
	//=================================================================================================================

	/**
	 * Create out a tag.
	 */
	public PersonalDraftEmailRecipients(Configuration config)
	{
		super(config);
	}

	//=================================================================================================================
	@Override protected final Iterable<EmailAddress> getValues(Scope currentScope, Scope scopedScope)
	{
		PersonalDraft draft = currentScope.getCurrent(PersonalDraft.class);
		// With no draft in scope, a warning is logged and an empty list is returned, so the tag
		// yields no addresses instead of failing.
		if (draft == null)
		{
			logMissingObjectWarning(currentScope, PersonalDraft.class);
			return ImmutableList.of();
		}

		// The draft's recipient list is handed back directly as the values.
		return draft.getEmailRecipients();
	}
}
