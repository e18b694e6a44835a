/*
 * Writes the current journal request's focus range exact range unit as text, passing it through
 * String.valueOf before write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_FocusRange_ExactRangeUnit extends Tag
{
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try
        {
            write_if_not_null(
                out,
                (String.valueOf(
                    scope.getCurrentJournalRequest().getFocusRange().getExactRangeUnit())));
        }
        catch (NullPointerException e)
        {
            // Missing objects in the chain are logged with the scope, and this tag produces no
            // output in that case.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope,e,
                       "Unexpected SDL tag evaluation error");
        }
    }
}
