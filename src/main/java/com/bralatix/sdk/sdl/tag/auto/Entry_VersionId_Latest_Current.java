/*
 * Decides a boolean condition: whether the latest version of the current entry's version id
 * reports itself current for the scope's context. The answer is false when the chain cannot be
 * evaluated.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** SDL-TAG: ${entry.versionId.latest.current} */
public final class    Entry_VersionId_Latest_Current extends BooleanTag
{
    public Entry_VersionId_Latest_Current(Configuration configuration) {
        super(configuration);
    }

    public final boolean   isTrue(Scope scope)
    {
        try
        {
            return (scope.getCurrentEntry().getVersionId().getLatest(scope.getContext()).isCurrent(scope.getContext()))?true:false;
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Control reaches this line only after one of the catches has logged, so a missing object
        // or runtime failure reads as false.
        return false;
    }
}
