/*
 * Prints the results offset of the current journal request, converted with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** {@code [?current-journal-request/<b>results-offset</b>]} */
public final class CJournalRequest_ResultsOffset extends Tag
{
    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException
    {
        try {
            // For an int offset of 20 the written text is 20; a missing request throws before the
            // conversion, is logged, and leaves out untouched.
            write_if_not_null(out, String.valueOf(scope.getCurrentJournalRequest().getResultsOffset()));
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
