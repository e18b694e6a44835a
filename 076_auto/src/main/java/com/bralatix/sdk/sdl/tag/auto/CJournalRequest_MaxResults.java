/*
 * Writes the current journal request's maximum result count as text, converting it with
 * String.valueOf before write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_MaxResults extends Tag
{
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try
        {
            write_if_not_null(out,
                              String.valueOf(scope.getCurrentJournalRequest().getMaxResults()));
        }
        catch (NullPointerException e)
        {
            // Hit when there is no current journal request; the warning is logged and no count is
            // written.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e,
                       "Unexpected SDL tag evaluation error");
        }
    }
}
