/*
 * Writes the short display name of the current journal request's list type, logging instead of
 * throwing on a missing link.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_List_Type_ShortDisplayName extends Tag
{
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try
        {
            write_if_not_null(
                out,
                (scope.getCurrentJournalRequest().getList().getType().getShortDisplayName()));
        }
        catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            // IOException is not caught here and still leaves eval as its signature declares.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
