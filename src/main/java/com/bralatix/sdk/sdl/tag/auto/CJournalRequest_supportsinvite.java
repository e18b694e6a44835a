/*
 * Boolean tag: true when the current journal request reports isInviteSupported.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

final public class CJournalRequest_supportsinvite extends BooleanTag
{

    public CJournalRequest_supportsinvite(Configuration config)
    {
        super(config);
    }

    @Override
	public final boolean isTrue(Scope scope)
    {
        // The method called is isInviteSupported; the lookup runs in the lambda with false as the
        // default.
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrentJournalRequest().isInviteSupported(), false);
    }

}
