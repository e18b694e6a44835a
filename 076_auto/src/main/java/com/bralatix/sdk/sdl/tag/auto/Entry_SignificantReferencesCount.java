package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * {@literal
 * The number of significant incoming links from tasks in other
 *           workflows.  A difference between this number and the result of using Entry.ReferencedByTaskCount
 *           is often an indication that something other than this workflow is updating
 *           this one, and may make it inappropriate to reset its due dates. 
 *         }
 * <br><i>Value Type:</i> String
 * <br><i>Weakpoint:</i> JournalRequest
 */
public final class Entry_SignificantReferencesCount extends Tag {

    /**
     * Output the number of significant incoming links from tasks in other
     * workflows. A difference between this number and the result of
     * using Entry.ReferencedByTaskCount is often an indication that
     * something other than this workflow is updating this one,
     * and may make it inappropriate to reset its due dates.
     *
     * @param scope The current scope
     * @param out The output stream
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        try {
            // String.valueOf turns the count into text; a missing entry throws before anything is
            // written, so the output stays empty instead of showing 0.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getSignificantReferencesCount()));
        } catch (NullPointerException npe) {
            // Missing entry is logged as a missing object and nothing is written.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            // Any other runtime failure is logged and also leaves the output empty; IOException
            // from the writer is not caught here and propagates.
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }

}
