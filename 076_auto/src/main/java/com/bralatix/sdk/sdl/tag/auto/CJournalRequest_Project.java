/*
 * Supplies the project of the scope's current journal request through getProject, returning null
 * after logging a warning when the request is missing or the lookup throws a runtime exception.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

/** {@code [?current-journal-request/<b>project</b>]} */
public final class CJournalRequest_Project extends ProjectTag
{
    protected final Project getProject (Scope scope) {
        try {
            return scope.getCurrentJournalRequest().getProject();
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Null is returned only after one of the two handlers has logged.
        return null;
    }
}
