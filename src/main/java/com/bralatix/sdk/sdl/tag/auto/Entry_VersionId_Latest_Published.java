/*
 * Tests whether the latest version of the current entry's version id is published in the scope's
 * context. The answer is false whenever the chain fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/** SDL-TAG: ${entry.versionId.latest.published} */
public final class    Entry_VersionId_Latest_Published extends BooleanTag
{
    public Entry_VersionId_Latest_Published(Configuration configuration) {
        super(configuration);
    }

    public final boolean   isTrue(Scope scope)
    {
        try
        {
            return (scope.getCurrentEntry().getVersionId().getLatest(scope.getContext()).isPublished(scope.getContext()))?true:false;
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Both catches fall through to here after logging, so a null link or runtime error makes
        // the condition false.
        return false;
    }
}
