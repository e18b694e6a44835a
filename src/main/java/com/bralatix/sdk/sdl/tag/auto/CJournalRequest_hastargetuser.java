/*
 * Boolean tag: true when the current journal request reports hasTargetUser.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

final public class CJournalRequest_hastargetuser extends BooleanTag
{

    public CJournalRequest_hastargetuser(Configuration config)
    {
        super(config);
    }

    @Override
	public final boolean isTrue(Scope scope)
    {
        // This checks the request, not its user; false is given to the helper as the default.
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrentJournalRequest().hasTargetUser(), false);
    }

}
