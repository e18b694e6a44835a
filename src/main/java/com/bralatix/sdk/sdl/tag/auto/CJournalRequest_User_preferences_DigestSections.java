/*
 * Feeds AbstractSectionsTag, through its getSections hook, the digest sections from the
 * preferences of the current journal request's user.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.query.tag.AbstractSectionsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.SectionList;

final public class CJournalRequest_User_preferences_DigestSections extends AbstractSectionsTag
{

    public CJournalRequest_User_preferences_DigestSections(Configuration config)
    {
        super(config);
    }

    @Override
	protected final SectionList getSections(Scope scope)
    {
        // The current journal request is read twice: once to reach the user's preferences, then as
        // the argument to getDigestSections; null is the default.
        return getObjectWithDefaultErrorHandling(scope,
                () -> scope.getCurrentJournalRequest().getUser().getUserPreferences(scope.getContext()).getDigestSections(scope.getCurrentJournalRequest()), null);
    }
}
