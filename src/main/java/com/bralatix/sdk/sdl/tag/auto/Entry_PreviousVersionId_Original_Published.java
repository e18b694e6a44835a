/*
 * Tests whether the original revision behind the current entry's previous-version-id link is
 * published, as a boolean SDL tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <D4 name="previous-version-id/original/if-published?">
 * Returns true if the original revision of the previous-version-id item is
 * published.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Original_Published extends BooleanTag
{
    public Entry_PreviousVersionId_Original_Published(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(final Scope scope)
    {
        try
        {
            return scope.getCurrentEntry().getPreviousVersionId().getOriginal().isPublished(scope.getContext());
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
        // Reached only after a caught exception, so a failed lookup or a failing isPublished call
        // reports not published rather than propagating the exception.
        return false;
    }
}
