/*
 * Supplies the sections tag with the current user's profile sections, read from the preferences
 * for the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.query.tag.AbstractSectionsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.SectionList;

/**
 *  <p>Retrieves the user's profile sections.
 */
public final class User_preferences_ProfileSections extends AbstractSectionsTag {

	public User_preferences_ProfileSections(Configuration conf) {
		super(conf);
	}

	protected final SectionList getSections(Scope scope) {
		// Unlike the digest sections, this lookup takes no journal request; it is deferred in a
		// lambda and handed to the helper with a null default.
		ExceptionThrower<SectionList> t = () -> scope.getCurrentUser().getUserPreferences(scope.getContext()).getProfileSections();
		SectionList result = getObjectWithDefaultErrorHandling(scope, t, null);		
		return result;
	}
}
