/*
 * Binds the user-role token to RingiUtil's all-reviewers request role, whatever the configuration
 * holds.
 */
package com.bralatix.ringi.token;

import com.bralatix.ringi.RingiUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.token.UserRoleEntryField;

/**
 * Retrieves "all reviewers" on a request.
 */

public final class AllRingiRequestReviewersRoleEntryField
	extends UserRoleEntryField {

	public AllRingiRequestReviewersRoleEntryField(Configuration config) {
		// getUserRole is static because it runs inside the super call, before the instance exists.
		super(config, getUserRole(config));
	}

    private static Entry.UserRole getUserRole(Configuration config) {
        return RingiUtil.USER_ROLE_REQUEST_ALL_REVIEWERS;
    }

}
