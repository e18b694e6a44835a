/*
 * Boolean tag: true when the preferences of the current journal request's user report
 * isInternetAvailable.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

final public class CJournalRequest_User_preferences_InternetAvailable extends BooleanTag
{

    public CJournalRequest_User_preferences_InternetAvailable(Configuration config) 
    {
        super(config);
    }

    @Override
	public final boolean isTrue(Scope scope)
    {
        // Preferences are loaded with the scope's context inside the lambda, so the helper covers
        // that lookup too; false is the default.
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrentJournalRequest().getUser().getUserPreferences(scope.getContext()).isInternetAvailable(), false);
    }

}
