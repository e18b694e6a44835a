/*
 * Supplies the sections tag with a SectionList built from the current user's preferences for the
 * scope's context. Those preferences return their digest sections for the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.query.tag.AbstractSectionsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.SectionList;

/**
 *  <p>
 *  Retrieves the user's digest sections for the current journal request.
 */
public final class User_preferences_DigestSections extends AbstractSectionsTag {

	public User_preferences_DigestSections(Configuration conf) {
		super(conf);
	}

	protected final SectionList getSections(Scope scope) {
		// The chain runs only when the inherited helper invokes the lambda; null is handed to it
		// as the default.
		ExceptionThrower<SectionList> t = () -> scope.getCurrentUser().getUserPreferences(scope.getContext()).getDigestSections(scope.getCurrentJournalRequest());
		SectionList result = getObjectWithDefaultErrorHandling(scope, t, null);
		return result;
	}
}
