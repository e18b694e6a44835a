/*
 * Boolean tag whose result comes from running a referrer check on the current request inside
 * runTestWithDefaultErrorHandling, rather than from a returned boolean.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class TractionRequest_referrer_self
                                extends BooleanTag
{
    public TractionRequest_referrer_self(Configuration sharedConfiguration) {
        super(sharedConfiguration);
    }
    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.tag.lang.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
     */
    public final boolean isTrue(Scope scope) {
        return runTestWithDefaultErrorHandling(scope, () -> {
            // The check returns nothing, so the tag's answer depends on how the helper treats the
            // call's completion. The lambda must stay void for this helper.
            scope.getContext().getRequest().checkReferrerBaseMatchesSchemeAndHostX();
        });
    }
}
