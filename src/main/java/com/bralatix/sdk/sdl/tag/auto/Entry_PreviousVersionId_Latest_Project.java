/*
 * Gives AbstractProjectTag its project by resolving the latest version from the current entry's
 * previous version id in the scope's context and returning that version's project. Failures are
 * logged and give null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Entry_PreviousVersionId_Latest_Project extends AbstractProjectTag {
    public Entry_PreviousVersionId_Latest_Project(Configuration configuration) {
        super(configuration);
    }


    protected final Project getProject(Scope scope) {
        try {
            return scope.getCurrentEntry().getPreviousVersionId().getLatest(scope.getContext())
                    .getProject();
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        // The null returned after a caught exception is what the caller of getProject in
        // AbstractProjectTag receives, so it must handle null.
        return null;
    }

}
