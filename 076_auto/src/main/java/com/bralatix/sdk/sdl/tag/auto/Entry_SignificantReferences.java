package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * {@literal
 * true if the workflow entry has any significant links from
 *           tasks in other workflows.
 *         }
 * <br><i>Value Type:</i> BooleanTag
 * <br><i>Weakpoint:</i> JournalRequest
 */
public final class Entry_SignificantReferences extends BooleanTag {

    /**
     * Check whether this workflow entry has any significant links from
     * tasks in other workflows.
     *
     * @param scope The current scope
     * @return <code>true</code> if the workflow entry has any significant
     * links from tasks in other workflows, <code>false</code> otherwise, or if
     * there is missing data or an error.
     */
    @Override
    public final boolean isTrue(final Scope scope) {
        try {
            // A null current entry surfaces as a NullPointerException here; it is caught below
            // rather than checked up front, so every missing-object case takes one path.
            return scope.getCurrentEntry().hasSignificantReferences();
        } catch (NullPointerException npe) {
            // The NullPointerException catch must stay ahead of RuntimeException, since the
            // broader catch would otherwise swallow it and log the generic message instead.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a caught exception, so missing data and errors both read as false.
        return false;
    }

}
