/*
 * Boolean tag that reports whether the current request, taken from the scope's context, is
 * interactive according to its isInteractive method.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class TractionRequest_Interactive
                                extends BooleanTag
{
    public TractionRequest_Interactive(Configuration sharedConfiguration) {
        super(sharedConfiguration);
    }
    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.tag.lang.BooleanTag#isTrue(com.bralatix.sdk.sdl.Scope)
     */
    public final boolean isTrue(Scope scope) {
        // The context lookup and the test run inside the lambda, letting the helper handle any
        // failure, with false as the fallback.
        return isTrueWithDefaultErrorHandling(scope, () -> {
            return scope.getContext().getRequest().isInteractive();
        }, false);
    }
}
