/*
 * Reports, as a boolean SDL tag, whether the current entry's previous version is visible in the
 * scope's context, logging failures instead of throwing them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** Auto-generated class. */
public final class Entry_PreviousVersionId_Visible extends BooleanTag
{
    public Entry_PreviousVersionId_Visible(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope)
    {
        try
        {
            return scope.getCurrentEntry().getPreviousVersionId().isVisible(scope.getContext());
        }
        catch (NullPointerException e)
        {
            this.logMissingObjectWarning(scope,e);
        }
        catch (RuntimeException e)
        {
            this.logWarning(scope,e,"Unexpected SDL tag evaluation error");
        }
        
        // Any logged null or runtime failure makes the tag evaluate to false rather than
        // propagating.
        return false;
    }

    
}
