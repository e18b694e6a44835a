/*
 * True when the request has an author filter and, if a user attribute is given, every user it
 * resolves to is among the requested authors.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This tag is used to determine if a filter for authors exists.
 */
public class JournalRequestHasAuthorFilter extends BooleanTag {
	public JournalRequestHasAuthorFilter(Configuration config) {
		super(config);
	}

	public static final String ATTR_USER_NAME_OR_ID = "user";

	@Override
	public boolean isTrue(Scope scope) {
		CJournalRequest jreq = scope.getCurrentJournalRequest();
		if (!jreq.hasAuthorFilter()) {
			return false;
		}
		
		String userSpec = getAttributeValue(ATTR_USER_NAME_OR_ID, scope, "");
		// A user attribute that is empty or only whitespace means any author filter counts.
		if ("".equals(userSpec.trim())) {
			return true;
		}
		
		// The first resolved user missing from the requested authors gives false. A spec that
		// resolves to no users leaves the result true.
		for (User u : scope.getContext().getSdkFactory().createUsersFromIdsOrNames(userSpec)) {
			if (!jreq.getRequestedAuthors().contains(u)) {
				return false;
			}
		}
		
		return true;
	}
}
