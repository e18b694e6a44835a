/*
 * Prints the id of the current journal request's project as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** {@code [?current-journal-request/project/<b>id</b>]} */
public final class CJournalRequest_Project_Id extends Tag
{
    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException
    {
        try {
            // String.valueOf converts the id to a string first; a null request or project throws
            // before that conversion and is logged by the first handler.
            write_if_not_null(
                out, String.valueOf(scope.getCurrentJournalRequest().getProject().getId()));
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
