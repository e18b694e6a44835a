package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

/**
 * <D4 name="previous-version-id/project">
 * Calls the specified block with the Project of the PreviousVersionId's Entry
 * as the current Project.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Project extends ProjectTag
{
    protected final Project getProject(final Scope scope)
    {
        try              { return scope.getCurrentEntry().getPreviousVersionId().getProject ( ); }
        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
        // Null when any exception was caught. This reads the project of the previous-version-id
        // item directly, not through its original revision.
        return null;
    }
}
