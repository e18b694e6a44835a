/*
 * Writes the current journal request's link target to the output via write_if_not_null; runtime
 * failures are logged and swallowed.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_LinkTarget extends Tag
{
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try
        {
            write_if_not_null(out,
                              scope.getCurrentJournalRequest().getLinkTarget());
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            // Only RuntimeException is swallowed; an IOException from writing still propagates as
            // eval declares.
            logWarning(scope, e,
                       "Unexpected SDL tag evaluation error");
        }
    }
}
