/*
 * Supplies the single entry for the inherited normal-entry tag: getSingleEntry asks the scope's
 * current user for its profile entry, wrapped in the inherited loader helper for unexpected
 * errors.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Produces the profile Entry of the current user.
 */
final public class User_ProfileEntry extends AbstractNormalEntryTag {
	public User_ProfileEntry(Configuration c) {
		super(c);
	}

	/**
	 * Of the two queries the caller supplies, only itemQuery reaches the user's profile lookup,
	 * and the checked authentication and journal exceptions are declared for callers to handle.
	 */
	protected final Entry getSingleEntry(final Scope scope, final CJournalRequest masterQuery, final CJournalRequest itemQuery) throws AuthenticationException, JournalException {
		return applyLoaderWithDefaultUnexpectedErrorHandling(scope, () -> {
			return scope.getCurrentUser().getProfileEntry(itemQuery);
		});
	}
}
