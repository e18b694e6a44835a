/*
 * Boolean tag that tests isTractionManagedAccount on the user of the scope's current journal
 * request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

final public class CJournalRequest_User_TractionManagedAccount extends BooleanTag
{

    public CJournalRequest_User_TractionManagedAccount(Configuration config)
    {
        super(config);
    }

    @Override
	public final boolean isTrue(Scope scope)
    {
        // The chain is evaluated lazily inside the lambda, so the helper covers a failed request
        // or user lookup; false is the supplied default.
        return isTrueWithDefaultErrorHandling(scope,
                () -> scope.getCurrentJournalRequest().getUser().isTractionManagedAccount(), false);
    }

}
