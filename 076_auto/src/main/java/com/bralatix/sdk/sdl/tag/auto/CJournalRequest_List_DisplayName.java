/*
 * Writes the display name of the current journal request's list, resolved with the scope's
 * context, to the output via write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_List_DisplayName extends Tag
{
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try
        {
            // The list is fetched first, then asked for its display name given scope.getContext();
            // a null list throws NullPointerException here.
            write_if_not_null(out,
                              scope.getCurrentJournalRequest().getList().getDisplayName(scope.getContext()));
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
