/*
 * Writes the name of the current journal request's list to the output; a missing request or list
 * is logged and nothing is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_List_Name extends Tag
{
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try
        {
            write_if_not_null(out,
                              scope.getCurrentJournalRequest().getList().getName());
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            // Other runtime errors are logged with a generic message and do not propagate out of
            // eval.
            logWarning(scope, e,
                       "Unexpected SDL tag evaluation error");
        }
    }
}
