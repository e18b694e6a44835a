/*
 * Defines a content tag whose user set is taken from the sign-by users of a signature requirement
 * entry, by implementing getUsersForEntry from its EntryUserSetTag base class.
 */
package com.bralatix.sigreq.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.EntryUserSetTag;
import com.bralatix.sigreq.SignatureRequirementUtil;

/**
 * Users who may sign the scoped signature requirement entry.
 */
public final class SignatureRequirementSigningUsers
		extends EntryUserSetTag
{

	public SignatureRequirementSigningUsers(Configuration config) {
		super(config);
	}
	protected final UserSet getUsersForEntry(final Scope scope,
			final Entry sigreq)
	{
		// The scope argument is ignored, so the returned set depends only on the given entry, as
		// resolved by SignatureRequirementUtil.getSignByUsers.
		return SignatureRequirementUtil.getSignByUsers(sigreq);
	} // getUsersForEntry()
} // class SignatureRequirementSigningUsers
