package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.UserTag;

/**
 * {@literal
 * The user object for the author of a task. This can be thought of as the 
 *           person that added the task to the workflow.
 *         }
 * <br><i>Value Type:</i> com.bralatix.sdk.sdl.tag.UserTag
 * <br><i>Weakpoint:</i> JournalRequest
 */
public final class Entry_TaskGoal_Author extends UserTag {

    /**
     * Get a com.bralatix.sdk.User object for the author of a task. This can be
     * thought of as the user that added the task to the workflow.
     *
     * @param scope The current scope
     * @return The Author User or <code>null</code> if there is missing data
     *         or an error
     */
    @Override
    protected final User getUser(final Scope scope) {

        try {
            // A null author is returned as is, the same as the missing-data result.
            return scope.getCurrentEntry().getTaskGoal(scope.getCurrentJournalRequest()).getAuthor();
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Missing data and errors both yield null.
        return null;
    }

}
