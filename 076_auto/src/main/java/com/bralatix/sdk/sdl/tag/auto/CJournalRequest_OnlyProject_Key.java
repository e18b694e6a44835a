/*
 * Writes the key of the current journal request's only project to the output, with runtime
 * failures logged and suppressed.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_OnlyProject_Key extends Tag
{
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try
        {
            // The key is passed as returned, with no String.valueOf conversion.
            write_if_not_null(out,
                scope.getCurrentJournalRequest().getOnlyProject().getKey());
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
