/*
 * Tests whether the original entry of the current reference's traction id is published in the
 * scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TractionId_Original_Published extends BooleanTag {
    public Reference_TractionId_Original_Published(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(final Scope scope) {
        try {
            return scope.getCurrentReference().getTractionId().getOriginal().isPublished(scope.getContext());
        } catch (final NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (final RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only when a NullPointerException or another runtime error was caught and logged,
        // so such failures count as not published.
        return false;
    }
}
