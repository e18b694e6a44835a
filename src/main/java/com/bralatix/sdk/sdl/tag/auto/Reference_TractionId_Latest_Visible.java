/*
 * Answers whether the latest entry of the current reference's traction id is visible in the
 * scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TractionId_Latest_Visible extends BooleanTag {
    public Reference_TractionId_Latest_Visible(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(final Scope scope) {
        try {
            return scope.getCurrentReference().getTractionId().getLatest(scope.getContext()).isVisible(scope.getContext());
        } catch (final NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (final RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only after one of the catches, so a missing object or an evaluation error counts
        // as false instead of failing the tag.
        return false;
    }
}
