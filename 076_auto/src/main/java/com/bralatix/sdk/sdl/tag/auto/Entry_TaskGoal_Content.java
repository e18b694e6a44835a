package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * {@literal
 * true if the task goal is a content task.
 *         }
 * <br><i>Value Type:</i> BooleanTag
 * <br><i>Weakpoint:</i> JournalRequest
 */
public final class Entry_TaskGoal_Content extends BooleanTag {

    /**
     * Check whether the task goal is a content task.
     *
     * @param scope The current scope
     * @return <code>true</code> if the task goal is a content task,
     *         <code>false</code> otherwise, or if there is missing data or an
     *         error.
     */
    @Override
    public final boolean isTrue(final Scope scope) {
        try {
            // A null task goal throws and is caught below.
            return scope.getCurrentEntry().getTaskGoal(scope.getCurrentJournalRequest()).isContent();
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Only reached after a caught exception; missing data reads as false.
        return false;
    }

}
