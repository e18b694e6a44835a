/*
 * Writes the id of the current journal request's only project as text, wrapping it in
 * String.valueOf before write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_OnlyProject_Id extends Tag
{
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try
        {
            write_if_not_null(
                out,
                (String.valueOf(scope.getCurrentJournalRequest().getOnlyProject().getId())));
        }
        catch (NullPointerException e)
        {
            // Reached when the request or only project is null; logged, and the tag emits nothing.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e,
                       "Unexpected SDL tag evaluation error");
        }
    }
}
