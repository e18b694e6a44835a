/*
 * Writes the name of the current journal request's project to out.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** {@code [?current-journal-request/project/<b>name</b>]} */
public final class CJournalRequest_Project_Name extends Tag
{
    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(
                out, scope.getCurrentJournalRequest().getProject().getName());
        }
        catch (NullPointerException e) {
            // Any NullPointerException in the chain lands here, including one thrown inside
            // getName itself, not only a missing request or project.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
