/*
 * Tests whether the project linked to the current reference's traction id is read-only; isReadOnly
 * is called without the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TractionId_Project_ReadOnly extends BooleanTag {
    public Reference_TractionId_Project_ReadOnly(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(final Scope scope) {
        try {
            return scope.getCurrentReference().getTractionId().getProject().isReadOnly();
        } catch (final NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (final RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Failures of either kind fall through to this false, so a missing project reads as not
        // read-only.
        return false;
    }
}
