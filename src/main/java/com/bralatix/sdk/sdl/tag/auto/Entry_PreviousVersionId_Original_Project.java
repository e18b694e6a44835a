package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * <D4 name="previous-version-id/original/project">
 * Calls the specified block with the Project of the original revision of the
 * Previous Version ID Entry as the current Project.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Original_Project extends AbstractProjectTag
{
    public Entry_PreviousVersionId_Original_Project(Configuration configuration) {
        super(configuration);
    }

    protected final Project getProject(final Scope scope)
    {
        try              { return scope.getCurrentEntry().getPreviousVersionId().getOriginal().getProject ( ); }
        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
        // Returns null after either catch, so ProjectTag receives null whenever the entry,
        // previous-version-id or original revision is missing.
        return null;
    }
}
