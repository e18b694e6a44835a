/*
 * Tests whether the original revision behind the current entry's previous-version-id link is
 * current, as a boolean SDL tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <D4 name="previous-version-id/original/if-current?">
 * Returns true if the original revision of the previous-version-id item is
 * current.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Original_Current extends BooleanTag
{
    public Entry_PreviousVersionId_Original_Current(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(final Scope scope)
    {
        try
        {
            // isCurrent is asked with the scope's context. If the entry, its previous-version-id
            // or the original is missing, the NullPointerException is logged and the tag answers
            // false.
            return scope.getCurrentEntry().getPreviousVersionId().getOriginal().isCurrent(scope.getContext());
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
        return false;
    }
}
