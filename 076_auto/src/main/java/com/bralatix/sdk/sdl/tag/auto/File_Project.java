/*
 * Supplies ProjectTag, through getProject, with the current file's project.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class File_Project extends ProjectTag {
    protected final Project getProject(Scope scope) {
        try {
            return scope.getCurrentFile().getProject();
        }
        catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Both catch paths fall through here, so a failed lookup returns null just as a null from
        // getProject would.
        return null;
    }
}
