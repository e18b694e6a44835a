/*
 * Writes the permalink of the current journal request's project, built with the scope's current
 * URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** {@code [?current-journal-request/project/<b>permalink</b>]} */
public final class CJournalRequest_Project_Permalink extends Tag
{
    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(
                out, 
                scope.getCurrentJournalRequest().getProject().getPermalink(scope.getCurrentUrlGenerator()));
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
