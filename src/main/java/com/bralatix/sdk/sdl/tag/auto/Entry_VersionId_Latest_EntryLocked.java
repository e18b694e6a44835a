/*
 * Tests whether the latest version of the current entry's version id has its entry locked, asking
 * with the scope's context. Failure in the chain gives false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** SDL-TAG: ${entry.versionId.latest.entryLocked} */
public final class    Entry_VersionId_Latest_EntryLocked extends BooleanTag
{
    public Entry_VersionId_Latest_EntryLocked(Configuration configuration) {
        super(configuration);
    }

    public final boolean   isTrue(Scope scope)
    {
        try
        {
            return (scope.getCurrentEntry().getVersionId().getLatest(scope.getContext()).isEntryLocked(scope.getContext()))?true:false;
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Both catches fall through to here after logging, so a missing link makes the condition
        // false rather than an error.
        return false;
    }
}
