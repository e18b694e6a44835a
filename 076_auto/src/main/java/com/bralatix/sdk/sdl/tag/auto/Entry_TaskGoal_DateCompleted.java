package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * {@literal
 * The date when the task was completed.
 *         }
 * <br><i>Value Type:</i> Date
 * <br><i>Weakpoint:</i> JournalRequest
 */
public final class Entry_TaskGoal_DateCompleted extends DateTag {

    /**
     * Get the date the task was completed.
     *
     * @param scope The current scope
     * @return The date the task was completed or <code>null</code> if there is
     *         missing data or an error
     */
    @Override
    protected final Date getDate(final Scope scope) {
        try {
            // A null completion date is returned as is, the same as the missing-data result.
            return scope.getCurrentEntry().getTaskGoal(scope.getCurrentJournalRequest()).getDateCompleted();
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Missing data and errors both yield null.
        return null;
    }

}
