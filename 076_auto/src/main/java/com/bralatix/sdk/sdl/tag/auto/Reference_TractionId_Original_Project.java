/*
 * Supplies ProjectTag, through the getProject override, with the project of the original of the
 * current reference's traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.ProjectTag;

public final class Reference_TractionId_Original_Project extends ProjectTag {
    @Override
    protected final Project getProject(final Scope scope) {
        try {
            return scope.getCurrentReference().getTractionId().getOriginal().getProject();
        } catch (final NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (final RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a caught exception, so a failed lookup gives ProjectTag null instead
        // of a project.
        return null;
    }
}
