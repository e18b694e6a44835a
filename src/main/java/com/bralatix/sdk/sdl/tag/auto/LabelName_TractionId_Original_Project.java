/*
 * Supplies the project for a project tag. getProject resolves the scope's current.LabelName,
 * follows its traction id to the original and returns that original's project. Errors are logged
 * and give null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

// Originally from LabelName.TractionId.Original.Project

public final class LabelName_TractionId_Original_Project extends AbstractProjectTag {
    public LabelName_TractionId_Original_Project(Configuration configuration) {
        super(configuration);
    }

    /**
     * Returns null after any caught exception. A null project returned by getProject itself is
     * passed through unchanged, so the caller cannot tell the two cases apart.
     */
    protected final Project getProject(Scope scope) {
        try {
            LabelName valueOf = scope.getVariable("current.LabelName", LabelName.class);
            Project project = valueOf.getTractionId().getOriginal().getProject();
            return project;
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return null;
    }
}
