/*
 * Asks the original revision behind the current entry's previous-version-id link whether its entry
 * is unlocked, using the scope's context, as a boolean SDL tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <D4 name="previous-version-id/original/if-entry-unlocked?">
 * Returns true if the previous-version-id's entry of the original revision
 * is unlocked.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Original_EntryUnlocked extends BooleanTag
{
    public Entry_PreviousVersionId_Original_EntryUnlocked(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(final Scope scope)
    {
        try
        {
            return scope.getCurrentEntry().getPreviousVersionId().getOriginal().isEntryUnlocked(scope.getContext());
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
        // Failures fall through to false, as in the if-entry-locked? tag. When the chain cannot be
        // resolved, both tests are therefore false, and neither can then be read as the negation
        // of the other.
        return false;
    }
}
