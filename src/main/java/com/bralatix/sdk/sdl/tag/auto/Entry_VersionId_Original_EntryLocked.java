/*
 * Tests whether the original of the current entry's version id has its entry locked, asking with
 * the scope's context. Failure in the chain gives false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** SDL-TAG: ${entry.versionId.original.entryLocked} */
public final class    Entry_VersionId_Original_EntryLocked extends BooleanTag
{
    public Entry_VersionId_Original_EntryLocked(Configuration configuration) {
        super(configuration);
    }

    public final boolean   isTrue(Scope scope)
    {
        try
        {
            // The NullPointerException catch precedes the RuntimeException one because it is the
            // narrower subclass; in the other order the compiler reports it as unreachable.
            return (scope.getCurrentEntry().getVersionId().getOriginal().isEntryLocked(scope.getContext()))?true:false;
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
