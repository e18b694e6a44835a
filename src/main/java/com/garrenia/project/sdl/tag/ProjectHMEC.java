package com.garrenia.project.sdl.tag;


import com.bralatix.sdk.Configuration;
import com.garrenia.project.HMECProjectUtil;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * True if the project is one of the configured HMEC goal projects.
 * Applies to the current project, or if no specific current project is set,
 * to a journalrequest for a single project.
 */
public final class ProjectHMEC extends BooleanTag
{

    public ProjectHMEC(Configuration config) { super(config); }

    @Override
    public final boolean isTrue(Scope scope)
    {
        // The current project comes first, and the request's single project is used only when no
        // current project is set.
        Project current = scope.getCurrentProject();
        if (current == null) {
            current = scope.getCurrentJournalRequest().getOnlyProject();
        }
        if (current == null) {
            return false;
        }
        return HMECProjectUtil.isHMECProject(scope.getContext(), current);
    }
}
