/*
 * Writes the key of the current journal request's project, logging a warning instead of writing
 * when the request or project is null or a getter throws a runtime exception.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** {@code [?current-journal-request/project/<b>key</b>]} */
public final class CJournalRequest_Project_Key extends Tag
{
    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(
                out, scope.getCurrentJournalRequest().getProject().getKey());
        }
        catch (NullPointerException e) {
            // The exception itself is handed to the log call.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
