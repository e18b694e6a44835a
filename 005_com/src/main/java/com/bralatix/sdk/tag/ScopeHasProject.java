/*
 * Supplies the scope's current project as the value that the inherited ScopeHasCurrent condition
 * checks.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;

public class ScopeHasProject extends ScopeHasCurrent<Project> {

    @Override
    protected final Project getCurrent(final Scope scope) {
        return scope.getCurrentProject();
    }

}
