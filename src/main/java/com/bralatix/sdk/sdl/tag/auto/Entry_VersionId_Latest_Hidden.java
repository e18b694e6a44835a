/*
 * Tests whether the latest version of the current entry's version id is hidden in the scope's
 * context. The answer is false when the chain breaks.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** SDL-TAG: ${entry.versionId.latest.hidden} */
public final class    Entry_VersionId_Latest_Hidden extends BooleanTag
{
    public Entry_VersionId_Latest_Hidden(Configuration configuration) {
        super(configuration);
    }

    public final boolean   isTrue(Scope scope)
    {
        try
        {
            return (scope.getCurrentEntry().getVersionId().getLatest(scope.getContext()).isHidden(scope.getContext()))?true:false;
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a catch has logged; a null entry, version id or latest version all
        // come out as false.
        return false;
    }
}
