/*
 * Tests whether the latest version of the current entry's version id is visible in the scope's
 * context. When the chain cannot be evaluated the answer is false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** SDL-TAG: ${entry.versionId.latest.visible} */
public final class    Entry_VersionId_Latest_Visible extends BooleanTag
{
    public Entry_VersionId_Latest_Visible(Configuration configuration) {
        super(configuration);
    }

    public final boolean   isTrue(Scope scope)
    {
        try
        {
            return (scope.getCurrentEntry().getVersionId().getLatest(scope.getContext()).isVisible(scope.getContext()))?true:false;
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only after one of the catches has logged, so a missing entry, version id or
        // latest version reads as false.
        return false;
    }
}
