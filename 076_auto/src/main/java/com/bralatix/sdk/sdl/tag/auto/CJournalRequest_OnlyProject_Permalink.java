/*
 * Writes the permalink of the current journal request's only project, built with the scope's
 * current URL generator, to the output via write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_OnlyProject_Permalink extends Tag
{
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try
        {
            write_if_not_null(
                out,
                (scope.getCurrentJournalRequest().getOnlyProject().getPermalink(scope.getCurrentUrlGenerator())));
        }
        catch (NullPointerException e)
        {
            // Also reached if the only project is null, since getPermalink is then called on null.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e,
                       "Unexpected SDL tag evaluation error");
        }
    }
}
