/*
 * Declares a reviewer role that carries a phase number, and a loader that picks the role from
 * configuration.
 */
package com.bralatix.ringi;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;

public interface RingiReviewerUserRole extends Entry.UserRole {
	
	public static final String PROP_NAME_REVIEWER =
			"reviewer";
	
	public int getPhase();
	
	public static RingiReviewerUserRole loadReviewRoleForPhase(Configuration cfg) {
		// A missing property falls back to -1, and any number RingiUtil does not map to a role
		// stops loading with a ConfigurationException.
		final int phase = cfg.getIntProperty(PROP_NAME_REVIEWER, -1);
		final RingiReviewerUserRole r = RingiUtil.getReviewRoleForPhase(phase);
		if (null == r)
			throw new ConfigurationException("The " + PROP_NAME_REVIEWER + " property does not"
					+ " refer to a valid reviewer number. Use a positive number (generally 1"
					+ " to 6).");
		return r;
	}
}
