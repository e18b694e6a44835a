/*
 * Boolean tag exposing the current journal request's fully-qualify-links flag, returning false
 * when the request cannot be read.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class CJournalRequest_FullyQualifyLinks extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try
        {
            // A null current journal request throws here and is logged as a missing object.
            return scope.getCurrentJournalRequest().getFullyQualifyLinks();
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e,
                       "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
