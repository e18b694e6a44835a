/*
 * Evaluates a boolean SDL tag that is true when the current user's current ID collection is empty.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class User_collections_Current_Empty extends com.bralatix.sdk.sdl.BooleanTag {
	public User_collections_Current_Empty(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}

	public final boolean isTrue(com.bralatix.sdk.sdl.Scope s) {
		try {
			return s.getCurrentUser()
					.getIdCollections(s.getContext()).getCurrent().isEmpty();
		} catch (NullPointerException e) {
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
		// Reached only after a logged exception, so a null anywhere along the chain yields false
		// rather than being treated as empty.
		return false;
	}
}
