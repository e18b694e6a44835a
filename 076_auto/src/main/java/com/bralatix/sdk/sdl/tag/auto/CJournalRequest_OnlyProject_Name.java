/*
 * Writes the name of the current journal request's only project to the output; a missing request
 * or project is logged, not thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_OnlyProject_Name extends Tag
{
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try
        {
            write_if_not_null(out,
                              scope.getCurrentJournalRequest().getOnlyProject().getName());
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            // Catches any other runtime error from the getters so it does not propagate out of
            // eval.
            logWarning(scope, e,
                       "Unexpected SDL tag evaluation error");
        }
    }
}
