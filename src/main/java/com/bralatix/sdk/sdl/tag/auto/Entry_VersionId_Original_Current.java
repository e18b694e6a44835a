/*
 * Tests whether the original of the current entry's version id is current. The scope's context is
 * used only by isCurrent, and failure in the chain yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** SDL-TAG: ${entry.versionId.original.current} */
public final class    Entry_VersionId_Original_Current extends BooleanTag
{
    public Entry_VersionId_Original_Current(Configuration configuration) {
        super(configuration);
    }

    public final boolean   isTrue(Scope scope)
    {
        try
        {
            // NullPointerException is caught first because it extends RuntimeException; swapping
            // the catches would leave the second one unreachable and the file would not compile.
            return (scope.getCurrentEntry().getVersionId().getOriginal().isCurrent(scope.getContext()))?true:false;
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
