/*
 * Writes the id of the current journal request's list to the output, logging instead of failing
 * when the request or list is missing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_List_Id extends Tag
{
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try
        {
            // The id goes to write_if_not_null as returned, with no String.valueOf wrapper.
            write_if_not_null(out,
                              scope.getCurrentJournalRequest().getList().getId());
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
