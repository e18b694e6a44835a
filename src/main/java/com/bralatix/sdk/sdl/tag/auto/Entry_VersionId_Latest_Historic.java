/*
 * Tests whether the latest version of the current entry's version id is historic in the scope's
 * context. A broken chain yields false after a logged warning.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** SDL-TAG: ${entry.versionId.latest.historic} */
public final class    Entry_VersionId_Latest_Historic extends BooleanTag
{
    public Entry_VersionId_Latest_Historic(Configuration configuration) {
        super(configuration);
    }

    public final boolean   isTrue(Scope scope)
    {
        // The NullPointerException catch comes before the RuntimeException one because it is the
        // narrower type; swapped, the second catch would not compile.
        try
        {
            return (scope.getCurrentEntry().getVersionId().getLatest(scope.getContext()).isHistoric(scope.getContext()))?true:false;
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
