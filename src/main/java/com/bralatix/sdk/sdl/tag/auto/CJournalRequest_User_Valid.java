/*
 * Boolean tag: true when the user of the current journal request reports isValid.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

final public class CJournalRequest_User_Valid extends BooleanTag
{

    public CJournalRequest_User_Valid(Configuration config)
    {
        super(config);
    }

    @Override
	public final boolean isTrue(Scope scope)
    {
        // The whole chain is evaluated inside the supplier, with false handed over as the default.
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrentJournalRequest().getUser().isValid(), false);
    }

}
