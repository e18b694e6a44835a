/*
 * Writes the share URL of the current journal request's project, generated from the scope's
 * current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** {@code [?current-journal-request/project/<b>share-url</b>]} */
public final class CJournalRequest_Project_ShareURL extends Tag
{
    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            write_if_not_null(
                out, 
                scope.getCurrentJournalRequest().getProject().getShareURL(scope.getCurrentUrlGenerator()));
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            // Other runtime exceptions are logged with a generic message and swallowed, so none
            // propagates out of eval.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
