/*
 * Writes the current journal request's focus range backward extend as text, logging and writing
 * nothing when the lookup chain throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_FocusRange_BackwardExtend extends Tag
{
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try
        {
            // String.valueOf runs before write_if_not_null, so a failure while fetching the value
            // skips the write entirely.
            write_if_not_null(out,
                (String.valueOf(scope.getCurrentJournalRequest().getFocusRange().getBackwardExtend())));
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
