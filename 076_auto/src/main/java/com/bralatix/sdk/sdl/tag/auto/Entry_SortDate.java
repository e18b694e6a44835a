package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * {@literal
 * The date value to use when sorting in a Workflow List
 *           format.  This is a combination of com.bralatix.sdk.Entry#getDateEntered
 *            and com.bralatix.sdk.Task#getDateUpdated.
 *         }
 * <br><i>Value Type:</i> Date
 */
public final class Entry_SortDate extends DateTag {

    /**
     * Get the date to use when sorting a workflow. This is a combination of
     * Entry#getDateEntered and Task#getDateUpdated.
     *
     * @param scope The current scope
     * @return The sort date or <code>null</code> if there is missing data or an
     *         error
     */
    @Override
    protected final Date getDate(final Scope scope) {
        try {
            // A null entry throws here; a null sort date from the entry is returned as is.
            return scope.getCurrentEntry().getSortDate();
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Missing data and errors both yield null, leaving DateTag to handle the absent date.
        return null;
    }

}
