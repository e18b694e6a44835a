/*
 * Gives ProjectTag, through the getProject hook, the project that owns the scope's
 * "current.PageName" object.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class PageName_Project extends ProjectTag {

    protected final com.bralatix.sdk.Project getProject(Scope scope) {
        try {
            return ((com.bralatix.sdk.PageName)scope.getVariable("current.PageName",com.bralatix.sdk.PageName.class)).getProject();
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a caught exception, so callers get null when the page name or its
        // project lookup failed.
        return null;
    }

}
