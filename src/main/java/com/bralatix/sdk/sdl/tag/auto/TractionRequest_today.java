/*
 * Date tag that supplies the current request's today's date, taken from the scope's context,
 * through getObjectWithDefaultErrorHandling. It overrides only getDate and leaves all else to
 * DateTag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.DateTag;

import java.util.Date;

public final class TractionRequest_today
                           extends DateTag
{
    public TractionRequest_today(Configuration sharedConfiguration) {
        super(sharedConfiguration);
    }
    
    /* (non-Javadoc)
     * @see com.bralatix.sdk.sdl.tag.lang.DateTag#getDate(com.bralatix.sdk.sdl.Scope)
     */
    protected final Date getDate (Scope scope) {
        // Null is returned on failure.
        return getObjectWithDefaultErrorHandling(scope, () -> {
            // Reaching the request through the context inside the lambda means a failing lookup
            // takes the null fallback described above.
            return scope.getContext().getRequest().getTodaysDate();
        }, null);
    }
}
