/*
 * Uses the base tag's permission checks and current-project switch unchanged, because its hook
 * adds nothing when the target project is identified.
 */
package com.ralvelin.pm.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;

public final class ProjectRequestFormTag extends ISProjectsEntryFormTag {

    public ProjectRequestFormTag(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected final void onProjectIdentified(Scope scope, Project targetProject) {
        // NOP
    }

}
