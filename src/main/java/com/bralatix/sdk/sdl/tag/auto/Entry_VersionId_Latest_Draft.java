/*
 * Tests whether the latest version of the current entry's version id is a draft in the scope's
 * context. The condition is false whenever the chain fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** SDL-TAG: ${entry.versionId.latest.draft} */
public final class    Entry_VersionId_Latest_Draft extends BooleanTag
{
    public Entry_VersionId_Latest_Draft(Configuration configuration) {
        super(configuration);
    }

    public final boolean   isTrue(Scope scope)
    {
        try
        {
            // NullPointerException is caught first because it is a subclass of RuntimeException;
            // in the reverse order the compiler rejects the second catch as unreachable.
            return (scope.getCurrentEntry().getVersionId().getLatest(scope.getContext()).isDraft(scope.getContext()))?true:false;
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
