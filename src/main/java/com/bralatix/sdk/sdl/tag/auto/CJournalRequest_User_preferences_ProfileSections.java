/*
 * Feeds AbstractSectionsTag, via getSections, the profile sections stored in the preferences of
 * the current journal request's user.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.query.tag.AbstractSectionsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.SectionList;

final public class CJournalRequest_User_preferences_ProfileSections extends AbstractSectionsTag
{

    public CJournalRequest_User_preferences_ProfileSections(Configuration config) 
    {
        super(config);
    }

    @Override
	protected final SectionList getSections(Scope scope)
    {
        // Unlike the digest sections, getProfileSections takes no request argument; the chain runs
        // inside the lambda with null as the default.
        return getObjectWithDefaultErrorHandling(scope,
                () -> scope.getCurrentJournalRequest().getUser().getUserPreferences(scope.getContext()).getProfileSections(), null);
    }

}
