/*
 * Tests whether the original revision behind the current entry's previous-version-id link is
 * hidden, as a boolean SDL tag.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * <D4 name="previous-version-id/original/if-hidden?">
 * Returns true if the original revision of the previous-version-id is
 * hidden.
 * </D4>
 **/
public final class Entry_PreviousVersionId_Original_Hidden extends BooleanTag
{
    public Entry_PreviousVersionId_Original_Hidden(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(final Scope scope)
    {
        try
        {
            return scope.getCurrentEntry().getPreviousVersionId().getOriginal().isHidden(scope.getContext());
        }

        catch (final NullPointerException e) { logMissingObjectWarning(scope, e); }
        catch (final RuntimeException e) { logWarning(scope, e, "Unexpected SDL tag evaluation error"); }
        // Reached only after an exception was caught and logged. An unresolvable chain therefore
        // reads as not hidden, which a template cannot tell apart from a revision whose isHidden
        // is false.
        return false;
    }
}
