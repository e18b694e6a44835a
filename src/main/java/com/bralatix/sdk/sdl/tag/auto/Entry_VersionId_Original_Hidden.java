/*
 * Tests whether the original of the current entry's version id is hidden in the scope's context.
 * The result is false when the chain cannot be evaluated.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** SDL-TAG: ${entry.versionId.original.hidden} */
public final class    Entry_VersionId_Original_Hidden extends BooleanTag
{
    public Entry_VersionId_Original_Hidden(Configuration configuration) {
        super(configuration);
    }

    public final boolean   isTrue(Scope scope)
    {
        try
        {
            return (scope.getCurrentEntry().getVersionId().getOriginal().isHidden(scope.getContext()))?true:false;
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a catch has logged; a null entry, version id or original all produce
        // false.
        return false;
    }
}
