/*
 * Supplies the project of the latest version of the current entry's version id to
 * AbstractProjectTag through getProject, logging missing objects or runtime failures and returning
 * null in that case.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/** SDL-TAG: ${entry.versionId.latest.project} */
public final class    Entry_VersionId_Latest_Project extends AbstractProjectTag
{
    public Entry_VersionId_Latest_Project(Configuration configuration) {
        super(configuration);
    }

    protected final Project   getProject(Scope scope)
    {
        try
        {
            return (scope.getCurrentEntry().getVersionId().getLatest(scope.getContext()).getProject());
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a catch has logged, so null here means the project could not be
        // reached.
        return null;
    }
}
