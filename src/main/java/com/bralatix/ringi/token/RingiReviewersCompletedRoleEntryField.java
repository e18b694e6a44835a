package com.bralatix.ringi.token;

import com.bralatix.ringi.RingiUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.token.UserRoleEntryField;

/**
 * Entry field for the reviewers who have completed their review of a Ringi
 * request.
 */
public final class RingiReviewersCompletedRoleEntryField extends
		UserRoleEntryField {

	public RingiReviewersCompletedRoleEntryField(Configuration config) {
		super(config, getUserRole(config));
	}

	/**
	 * Selects the role holding reviewers whose review is complete; the configuration argument is
	 * ignored.
	 */
	private static Entry.UserRole getUserRole(Configuration configuration) {
		return RingiUtil.USER_ROLE_REQUEST_COMPLETE_REVIEWERS;
	}
}
