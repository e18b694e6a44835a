/*
 * Asks the original revision behind the current entry's previous-version-id link whether its entry
 * is locked, using the scope's context, as a boolean SDL tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <D4 name="previous-version-id/original/if-entry-locked?">
 * Returns true if the previous-version-id's entry of the original revision is locked.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Original_EntryLocked extends BooleanTag
{
    public Entry_PreviousVersionId_Original_EntryLocked(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(final Scope scope)
    {
        try
        {
            return scope.getCurrentEntry().getPreviousVersionId().getOriginal().isEntryLocked(scope.getContext());
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
        // Any caught failure ends here, so a chain that cannot be resolved reports false, meaning
        // not locked.
        return false;
    }
}
