package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * {@literal
 * The number of days the task has been in the workflow.  
 *           This value must be calculated in the Web Context with the time 
 *           the request was received.  See also: Context.Now
 *         }
 * <br><i>Value Type:</i> String
 * <br><i>Weakpoint:</i> JournalRequest
 */
public final class Entry_TaskGoal_Age extends Tag {

    /**
     * Output the number of days the task has been in the workflow. This value
     * must be calculated in the Web Context with the time the request was
     * received. See also: Context.Now
     *
     * @param scope The current scope
     * @param out The output stream
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        try {
            // Age is computed against the scope's context, so the result depends on that context's
            // time, not on when this line runs.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getTaskGoal(
                    scope.getCurrentJournalRequest()).getAge(scope.getContext())));
        } catch (NullPointerException npe) {
            // A null entry, task goal or context failure lands here and leaves the output empty.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }

}
