/*
 * Writes the display name of the current journal request's project through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** {@code [?current-journal-request/project/<b>display-name</b>]} */
public final class CJournalRequest_Project_DisplayName extends Tag
{
    @Override
    public final void eval (Scope scope, PrintWriter out) throws IOException
    {
        try {
            write_if_not_null(
                out, scope.getCurrentJournalRequest().getProject().getDisplayName());
        }
        catch (NullPointerException e) {
            // Catches a null journal request or project ahead of the broader RuntimeException
            // handler; Java rejects the reverse order because this subclass catch would then be
            // unreachable.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
