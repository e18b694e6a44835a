/*
 * Writes the current journal request's image alignment straight to the output through
 * write_if_not_null, with no String.valueOf conversion.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_ImageAlign extends Tag
{
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try
        {
            write_if_not_null(out,
                              scope.getCurrentJournalRequest().getImageAlign());
        }
        catch (NullPointerException e)
        {
            // A missing current journal request is logged here and nothing is written.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e,
                       "Unexpected SDL tag evaluation error");
        }
    }
}
