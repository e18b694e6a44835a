/*
 * Boolean tag: true when the user of the scope's current journal request reports isSuper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

final public class CJournalRequest_User_Super extends BooleanTag
{

    public CJournalRequest_User_Super(Configuration config)
    {
        super(config);
    }

    @Override
	public final boolean isTrue(Scope scope)
    {
        // The whole getter chain runs inside the lambda, with false handed to the helper as the
        // default.
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrentJournalRequest().getUser().isSuper(), false);
    }

}
