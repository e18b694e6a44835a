package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * {@literal
 * The date when the task was created.
 *         }
 * <br><i>Value Type:</i> Date
 * <br><i>Weakpoint:</i> JournalRequest
 */
public final class Entry_TaskGoal_DateCreated extends DateTag {

    /**
     * Get the date the task was created.
     *
     * @param scope The current scope
     * @return The date the task was created or <code>null</code> if there is
     *         missing data or an error
     */
    @Override
    protected final Date getDate(final Scope scope) {
        try {
            // A null task goal throws and is caught below.
            return scope.getCurrentEntry().getTaskGoal(scope.getCurrentJournalRequest()).getDateCreated();
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Missing data and errors both yield null.
        return null;
    }

}
