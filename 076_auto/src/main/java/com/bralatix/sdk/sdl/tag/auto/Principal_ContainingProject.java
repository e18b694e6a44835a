package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class Principal_ContainingProject extends ProjectTag
{
    /**
     * Perform the work for the evaluation of the tag.
     *
     * @param scope The scope of that the tag is being evaluated within.
     *
     * @return The object that the tag resolves to or null if the tag cannot
     *      produce a value due to a programmer or (corrupt data) error.
     */
    protected final com.bralatix.sdk.Project getProject(Scope scope) {
        // Returns null when the Principal is missing or the lookup fails, so ProjectTag callers
        // must handle null.
        try {
            com.bralatix.sdk.admin.Principal obj = (com.bralatix.sdk.admin.Principal) scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class);
            // A null containing project is returned as null without any warning being logged.
            return obj.getContainingProject();
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return null;
    }
}
