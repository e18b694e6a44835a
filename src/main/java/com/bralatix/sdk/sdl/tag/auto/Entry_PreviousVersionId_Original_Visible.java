/*
 * Tests whether the original revision behind the current entry's previous-version-id link is
 * visible, as a boolean SDL tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <D4 name="previous-version-id/original/if-visible?">
 * Returns true if the original revision of the previous-version-id item is visible.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Original_Visible extends BooleanTag
{
    public Entry_PreviousVersionId_Original_Visible(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(final Scope scope)
    {
        try
        {
            return scope.getCurrentEntry().getPreviousVersionId().getOriginal().isVisible(scope.getContext());
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
        // Any caught failure lands here, so a missing entry, previous-version-id or original
        // reports not visible, the same answer an invisible revision gives.
        return false;
    }
}
