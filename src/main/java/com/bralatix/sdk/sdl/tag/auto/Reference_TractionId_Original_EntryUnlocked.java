/*
 * Tests whether the original entry of the current reference's traction id is entry-unlocked in the
 * scope's context, through its own isEntryUnlocked call rather than by negating the locked check.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Reference_TractionId_Original_EntryUnlocked extends BooleanTag {
    public Reference_TractionId_Original_EntryUnlocked(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(final Scope scope) {
        try {
            return scope.getCurrentReference().getTractionId().getOriginal().isEntryUnlocked(scope.getContext());
        } catch (final NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (final RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // The value used by both exception paths, so errors yield false.
        return false;
    }
}
