/*
 * Tests whether the original entry of the current reference's traction id is current in the
 * scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TractionId_Original_Current extends BooleanTag {
    public Reference_TractionId_Original_Current(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(final Scope scope) {
        try {
            return scope.getCurrentReference().getTractionId().getOriginal().isCurrent(scope.getContext());
        } catch (final NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (final RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
