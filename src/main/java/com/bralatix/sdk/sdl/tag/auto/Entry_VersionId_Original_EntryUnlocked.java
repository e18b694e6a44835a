/*
 * Tests whether the original of the current entry's version id has its entry unlocked, asking with
 * the scope's context. The answer is false when the chain fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** SDL-TAG: ${entry.versionId.original.entryUnlocked} */
public final class    Entry_VersionId_Original_EntryUnlocked extends BooleanTag
{
    public Entry_VersionId_Original_EntryUnlocked(Configuration configuration) {
        super(configuration);
    }

    public final boolean   isTrue(Scope scope)
    {
        try
        {
            // The answer comes from isEntryUnlocked itself, not from negating isEntryLocked, so
            // each call reports its own condition.
            return (scope.getCurrentEntry().getVersionId().getOriginal().isEntryUnlocked(scope.getContext()))?true:false;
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
