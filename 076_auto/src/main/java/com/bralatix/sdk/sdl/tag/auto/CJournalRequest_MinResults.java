/*
 * Writes the current journal request's minimum result count as text via String.valueOf and
 * write_if_not_null, logging any runtime failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_MinResults extends Tag
{
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try
        {
            // The conversion happens only after getMinResults returns, so a throwing lookup skips
            // the write.
            write_if_not_null(out,
                              String.valueOf(scope.getCurrentJournalRequest().getMinResults()));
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
