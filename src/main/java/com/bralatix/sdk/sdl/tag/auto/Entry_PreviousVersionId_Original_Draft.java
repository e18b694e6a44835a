/*
 * Tests whether the original revision behind the current entry's previous-version-id link is a
 * draft, as a boolean SDL tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <D4 name="previous-version-id/original/if-draft?">
 * Returns true if the original revision of the previous-version-id item is
 * a draft.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Original_Draft extends BooleanTag
{
    public Entry_PreviousVersionId_Original_Draft(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(final Scope scope)
    {
        try
        {
            return scope.getCurrentEntry().getPreviousVersionId().getOriginal().isDraft(scope.getContext());
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
        // Reached only when one of the catches fired, so an unresolved chain or a failing isDraft
        // call counts as not a draft.
        return false;
    }
}
