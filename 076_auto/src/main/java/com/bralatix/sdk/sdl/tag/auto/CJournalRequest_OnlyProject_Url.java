/*
 * Writes the URL of the current journal request's only project, produced with the scope's current
 * URL generator, through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_OnlyProject_Url extends Tag
{
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try
        {
            // The URL generator is read from the scope at evaluation time and handed to getUrl;
            // the write happens only after getUrl returns.
            write_if_not_null(
                out,
                (scope.getCurrentJournalRequest().getOnlyProject().getUrl(scope.getCurrentUrlGenerator())));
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
