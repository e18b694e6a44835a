/*
 * Writes the id of the traction id's original, taken from the current.PageNameOperation, after
 * converting it to text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TractionId_Original_Id extends Tag
{
    public final void eval(
        Scope p_scope,
        PrintWriter p_out
    )
        throws IOException
    {
        try
        {
            final PageNameOperation operation = (PageNameOperation)p_scope.getVariable("current.PageNameOperation", PageNameOperation.class);
            // If getVariable, getTractionId or getOriginal returns null, the next call in the
            // chain throws, the exception is logged as a missing object, and nothing is written.
            write_if_not_null(p_out, String.valueOf(operation.getTractionId().getOriginal().getId()));
        }
        catch (NullPointerException npe) { logMissingObjectWarning(p_scope,npe); }
        catch (RuntimeException e) { logWarning(p_scope,e,"Unexpected SDL tag evaluation error"); }
    }
}
