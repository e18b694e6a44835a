/*
 * Entry user-set tag whose users for the entry passed in by the EntryUserSetTag base are the
 * sign-by users returned by SignatureRequirementUtil.
 */
package com.bralatix.sigreq.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.EntryUserSetTag;
import com.bralatix.sigreq.SignatureRequirementUtil;

public final class SignatureRequirementSignersTag extends EntryUserSetTag {

	public SignatureRequirementSignersTag(Configuration config) {
		super(config);
	}

	protected final UserSet getUsersForEntry(Scope scope, Entry entry) {
		return SignatureRequirementUtil.getSignByUsers(entry);
	}

}
