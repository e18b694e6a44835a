package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * {@literal
 * The active thread size of the task.
 *         }
 * <br><i>Value Type:</i> String
 * <br><i>Weakpoint:</i> JournalRequest
 */
public final class Entry_TaskGoal_ActiveThreadSize extends Tag {

    /**
     * Output the active thread size.
     *
     * @param scope The current scope
     * @param out The output stream
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        try {
            // A null entry or a null task goal for this journal request throws and is caught
            // below; nothing is written then.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getTaskGoal(
                    scope.getCurrentJournalRequest()).getActiveThreadSize()));
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }

}
