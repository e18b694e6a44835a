/*
 * Boolean tag: true when the user of the current journal request reports hasProfileEntry.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

final public class CJournalRequest_User_hasprofileentry extends BooleanTag
{

    public CJournalRequest_User_hasprofileentry(Configuration config)
    {
        super(config);
    }

    @Override
	public final boolean isTrue(Scope scope)
    {
        // The lookup runs inside the lambda so its failures reach the helper, which receives false
        // as its default.
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrentJournalRequest().getUser().hasProfileEntry(), false);
    }

}
