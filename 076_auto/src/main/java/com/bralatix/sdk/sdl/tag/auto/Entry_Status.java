package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * {@literal
 * The value of the status of a task in a workflow.
 *         }
 * <br><i>Value Type:</i> String
 * <br><i>Weakpoint:</i> JournalRequest
 */
public final class Entry_Status extends Tag {

    /**
     * Output the value of the status of a task in a workflow.
     *
     * @param scope The current scope
     * @param out The output stream
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        try {
            // String.valueOf of a null status gives the text "null", so this write is never
            // skipped by the null check.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getStatus()));
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }

}
