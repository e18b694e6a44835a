/*
 * Supplies AbstractProjectTag with the project of the object that getLatest returns for the
 * current entry's original id, or null after a logged failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Entry_OriginalId_Latest_Project extends AbstractProjectTag {
    public Entry_OriginalId_Latest_Project(Configuration configuration) {
        super(configuration);
    }


    protected final Project getProject(Scope pScope) {
        try {
            return pScope.getCurrentEntry().getOriginalId().getLatest(pScope.getContext()).getProject();
        } catch (NullPointerException e) {
        	logMissingObjectWarning(pScope, e);
        } catch (RuntimeException e) {
        	logWarning(pScope, e, "Unexpected SDL tag evaluation error");
        }
        // This line is reached only after a caught exception, so null here always comes after a
        // logged warning.
        return null;
    }

}
