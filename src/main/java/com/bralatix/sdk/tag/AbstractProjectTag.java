/*
 * Boolean scope tag that succeeds only when the subclass returns a Project, which is then set as
 * the scope's current project.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public abstract class AbstractProjectTag extends BooleanScopeTag {
    public AbstractProjectTag(Configuration config) {
        super(config);
    }

    protected abstract Project getProject(Scope scope);

    @Override
    public final boolean isTrue(Scope scope) {
        Project proj = getProject(scope);
        // On null the current project stays as it was.
        if (proj != null) {
            scope.setCurrentProject(proj);
            return true;
        }
        return false;
    }
}
