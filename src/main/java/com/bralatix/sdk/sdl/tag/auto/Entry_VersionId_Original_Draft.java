/*
 * Tests whether the original of the current entry's version id is a draft in the scope's context.
 * A broken chain yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** SDL-TAG: ${entry.versionId.original.draft} */
public final class    Entry_VersionId_Original_Draft extends BooleanTag
{
    public Entry_VersionId_Original_Draft(Configuration configuration) {
        super(configuration);
    }

    public final boolean   isTrue(Scope scope)
    {
        try
        {
            return (scope.getCurrentEntry().getVersionId().getOriginal().isDraft(scope.getContext()))?true:false;
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Both catches fall through here after logging, so a null link or runtime error gives
        // false.
        return false;
    }
}
