/*
 * Hands ProjectTag the project of the current LabelName's traction id, taken directly from the
 * traction id instead of from its original.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

// Originally from LabelName.TractionId.Project

public final class LabelName_TractionId_Project extends ProjectTag {
    protected final Project getProject(Scope scope) {
        try {
            LabelName valueOf = (LabelName) scope.getVariable("current.LabelName", LabelName.class);
            Project project = valueOf.getTractionId().getProject();
            return project;
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Null is the failure result for a missing label or traction id and for any other runtime
        // error.
        return null;
    }
}
