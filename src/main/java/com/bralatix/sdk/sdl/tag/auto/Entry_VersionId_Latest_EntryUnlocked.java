/*
 * Tests whether the latest version of the current entry's version id has its entry unlocked,
 * asking with the scope's context. Failure along the chain yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** SDL-TAG: ${entry.versionId.latest.entryUnlocked} */
public final class    Entry_VersionId_Latest_EntryUnlocked extends BooleanTag
{
    public Entry_VersionId_Latest_EntryUnlocked(Configuration configuration) {
        super(configuration);
    }

    public final boolean   isTrue(Scope scope)
    {
        try
        {
            // The answer comes straight from isEntryUnlocked, not from negating isEntryLocked, so
            // each call reports its own condition.
            return (scope.getCurrentEntry().getVersionId().getLatest(scope.getContext()).isEntryUnlocked(scope.getContext()))?true:false;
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
