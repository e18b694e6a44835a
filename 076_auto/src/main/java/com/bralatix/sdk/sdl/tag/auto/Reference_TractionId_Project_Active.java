/*
 * Tests isActive on the project of the current reference's traction id; this check takes no scope
 * context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TractionId_Project_Active extends BooleanTag {
    @Override
    public final boolean isTrue(final Scope scope) {
        try {
            return scope.getCurrentReference().getTractionId().getProject().isActive();
        } catch (final NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (final RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a caught exception, so a missing project counts as inactive.
        return false;
    }
}
