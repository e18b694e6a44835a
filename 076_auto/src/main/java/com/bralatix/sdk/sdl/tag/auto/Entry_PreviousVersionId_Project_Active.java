/*
 * Answers whether the project of the current entry's previous-version-id item is active.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <D4 name="previous-version-id/project/if-active?">
 * Returns true if the previous-version-id's Project is active.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Project_Active extends BooleanTag
{
    public final boolean isTrue(final Scope scope)
    {
        try
        {
            return scope.getCurrentEntry().getPreviousVersionId().getProject().isActive();
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
        // This line is reached only after a caught exception, so a missing entry,
        // previous-version-id or project counts as inactive rather than raising.
        return false;
    }
}
