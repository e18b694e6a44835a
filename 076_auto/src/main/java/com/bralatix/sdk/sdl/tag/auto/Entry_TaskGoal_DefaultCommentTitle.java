package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * {@literal
 * The Default Comment Title for Timed Tasks, Reviews, Change 
 *           Requests, and Proposals.
 *         }
 * <br><i>Value Type:</i> String
 * <br><i>Weakpoint:</i> JournalRequest
 */
public final class Entry_TaskGoal_DefaultCommentTitle extends Tag {

    /**
     * Output the Default Comment Title for Timed Tasks, Reviews, Change Requests,
     * and Proposals.
     *
     * @param scope The current scope
     * @param out The output stream
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        try {
            // A null title is skipped by the null check, so nothing is written.
            write_if_not_null(out, scope.getCurrentEntry().getTaskGoal(scope.getCurrentJournalRequest()).getDefaultCommentTitle());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }

}
