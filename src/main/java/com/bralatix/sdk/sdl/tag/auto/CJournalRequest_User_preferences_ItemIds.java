/*
 * Boolean tag that reads the showItemIds preference of the current journal request's user.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

final public class CJournalRequest_User_preferences_ItemIds extends BooleanTag
{

    public CJournalRequest_User_preferences_ItemIds(Configuration config) 
    {
        super(config);
    }

    @Override
	public final boolean isTrue(Scope scope)
    {
        // Preferences come from getUserPreferences with the scope's context; the chain runs in the
        // lambda with false as the default.
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrentJournalRequest().getUser().getUserPreferences(scope.getContext()).showItemIds(), false);
    }

}
