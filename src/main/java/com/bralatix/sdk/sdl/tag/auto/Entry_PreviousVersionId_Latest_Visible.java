/*
 * Tests whether the latest revision behind the current entry's previous-version-id link is
 * visible, as a boolean SDL tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <D4 name="previous-version-id/latest/if-visible?">
 * Returns true if the latest revision of the previous-version-id item is visible.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Latest_Visible extends BooleanTag
{
    public Entry_PreviousVersionId_Latest_Visible(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(final Scope scope)
    {
        try
        {
            return scope.getCurrentEntry().getPreviousVersionId().getLatest(scope.getContext()).isVisible(scope.getContext());
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
        // Reached only after one of the two catches has logged a failure, so a missing entry, link
        // or revision reads as not visible.
        return false;
    }
}
