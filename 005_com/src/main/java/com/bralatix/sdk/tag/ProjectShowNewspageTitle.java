/*
 * Condition tag that is true only when the scope's or journal request's project exists, is valid
 * and has show-newspage-title set.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public class ProjectShowNewspageTitle extends BooleanTag {

    @Override
    public boolean isTrue(Scope scope) {

        Project project = ProjectTag.getProjectFromScopeOrJournalRequest(scope);
        if ((project != null) && project.isValid()) {
            return project.getSettings().getShowNewspageTitle();
        }
        return false;
    }
}
