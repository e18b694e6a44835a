/*
 * Boolean SDL tag that reports whether the scope's current journal request is in draft preview
 * mode, answering false when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final
class CJournalRequest_DraftPreviewMode extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return scope.getCurrentJournalRequest().isDraftPreviewMode();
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
        // Reached only after a caught exception, so failures read as false.
        return false;
    }
}
