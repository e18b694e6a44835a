/*
 * Tests whether the original revision behind the current entry's previous-version-id link is
 * historic, as a boolean SDL tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <D4 name="previous-version-id/original/if-historic?">
 * Returns true if the original revision of the previous-version-id item is
 * historic.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Original_Historic extends BooleanTag
{
    public Entry_PreviousVersionId_Original_Historic(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(final Scope scope)
    {
        try
        {
            // NullPointerException must be caught before RuntimeException: a subclass catch placed
            // after its superclass would be unreachable and fail to compile. Either path ends with
            // the tag answering false.
            return scope.getCurrentEntry().getPreviousVersionId().getOriginal().isHistoric(scope.getContext());
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
        return false;
    }
}
