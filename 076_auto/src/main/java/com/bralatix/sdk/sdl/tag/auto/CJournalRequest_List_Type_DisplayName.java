/*
 * Writes the display name of the current journal request's list type, walking request, list and
 * type before writing through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class CJournalRequest_List_Type_DisplayName extends Tag
{
    public final void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try
        {
            write_if_not_null(
                out,
                (scope.getCurrentJournalRequest().getList().getType().getDisplayName()));
        }
        catch (NullPointerException e)
        {
            // A null at any of the three links ends up here and is logged as a missing object.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
