/*
 * Writes the current journal request's focus range unit as text, logging rather than throwing when
 * the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_FocusRange_RangeUnit extends Tag
{
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try
        {
            // The whole chain is evaluated before writing, so a failure at any link leaves the
            // output untouched by this tag.
            write_if_not_null(out,
                             (String.valueOf(scope.getCurrentJournalRequest().getFocusRange().getRangeUnit())));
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
