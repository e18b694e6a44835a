/*
 * Boolean tag that reads the showItemNumbers preference of the current journal request's user.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

final public class CJournalRequest_User_preferences_ItemNumbers extends BooleanTag
{

    public CJournalRequest_User_preferences_ItemNumbers(Configuration config)
    {
        super(config);
    }

    @Override
	public final boolean isTrue(Scope scope)
    {
        // Same chain as the item-ids tag but ending in showItemNumbers; false is handed to the
        // helper as the default.
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrentJournalRequest().getUser().getUserPreferences(scope.getContext()).showItemNumbers(), false);
    }

}
