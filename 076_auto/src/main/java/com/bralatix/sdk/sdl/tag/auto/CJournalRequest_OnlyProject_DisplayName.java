/*
 * Writes the display name of the current journal request's only project to the output, logging a
 * missing request or project instead of failing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_OnlyProject_DisplayName extends Tag
{
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try
        {
            // A null from getOnlyProject makes getDisplayName throw NullPointerException before
            // anything is written.
            write_if_not_null(out,
                              scope.getCurrentJournalRequest().getOnlyProject().getDisplayName());
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e,
                       "Unexpected SDL tag evaluation error");
        }
    }
}
