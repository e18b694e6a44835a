/*
 * Supplies the project of the latest item, reached from the scope's current entry through its
 * current published id, to AbstractProjectTag by overriding getProject.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Entry_CurrentPublishedId_Latest_Project extends AbstractProjectTag {
    public Entry_CurrentPublishedId_Latest_Project(Configuration configuration) {
        super(configuration);
    }


    protected final Project getProject(Scope scope) {

        try {

            return scope.getCurrentEntry().getCurrentPublishedId().getLatest(scope.getContext()).getProject();
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // After either logged exception the method returns null, so a failed lookup reaches the
        // caller as a null project rather than as an exception.
        return (null);
    }
}
