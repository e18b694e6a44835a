/*
 * Boolean tag that reports whether the TractionLocale the scope currently holds counts as current,
 * as decided by that object's isCurrent method.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class TractionLocale_Current
                              extends BooleanTag
{
    public TractionLocale_Current (Configuration sharedConfiguration) {
        super(sharedConfiguration);
    }
    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.tag.lang.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
     */
    public final boolean isTrue(Scope scope) {
        // The lookup and the test run together inside the lambda, so the helper covers a failure
        // in either, with false given as the fallback.
        return isTrueWithDefaultErrorHandling(scope, () -> {
            final TractionLocale tractionLocale = scope.getCurrent(TractionLocale.class);
            return tractionLocale.isCurrent();
        }, false);
    }
}
