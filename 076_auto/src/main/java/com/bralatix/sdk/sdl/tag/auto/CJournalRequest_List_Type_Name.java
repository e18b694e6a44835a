/*
 * Writes the name of the current journal request's list type to the output; failures in the
 * request, list, type chain are logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_List_Type_Name extends Tag
{
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try
        {
            // Evaluated fully before the write, so a thrown exception leaves no value from this
            // tag.
            write_if_not_null(out,
                              scope.getCurrentJournalRequest().getList().getType().getName());
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
