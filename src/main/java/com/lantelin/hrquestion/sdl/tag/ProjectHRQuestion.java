package com.lantelin.hrquestion.sdl.tag;


import com.bralatix.sdk.Configuration;
import com.lantelin.hrquestion.HRQuestionUtil;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * Returns `true` if the current project is an hr question posting project.
 * <p>
 * If no project is currently selected, but the current journal request specifies only one
 * project, that one project is used. If there is neither, the result is `false`.
 * </p>
 */

public final class ProjectHRQuestion extends BooleanTag {

    public ProjectHRQuestion(Configuration config) { super(config); }

    public final boolean isTrue (final Scope scope) {
    final Project project;
        Project p = scope.getCurrentProject();
        // With no current project, a request that names exactly one project supplies it; otherwise
        // getOnlyProject is expected to give null, and the result is false.
        if (p == null) {
            p = scope.getCurrentJournalRequest().getOnlyProject();
        }
        project = p;
        // The id is tested against the configured posting project ids, not against the ids read by
        // HRQuestionProjects.
        return project == null ? false : HRQuestionUtil.getHrQuestionPostingProjectIds(scope.getContext()).contains(project.getId());
    }

}
