/*
 * Writes the name of the traction id's original, taken from the current.PageNameOperation; unlike
 * the converted fields, the value goes to write_if_not_null just as it is returned.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TractionId_Original_Name extends Tag
{
    public final void eval(
        Scope p_scope,
        PrintWriter p_out
    )
        throws IOException
    {
        // Both catch clauses let eval return normally, and when the chain fails before the write,
        // this tag produces no text.
        try
        {
            final PageNameOperation operation = (PageNameOperation)p_scope.getVariable("current.PageNameOperation", PageNameOperation.class);
            write_if_not_null(p_out, operation.getTractionId().getOriginal().getName());
        }
        catch (NullPointerException npe) { logMissingObjectWarning(p_scope,npe); }
        catch (RuntimeException e) { logWarning(p_scope,e,"Unexpected SDL tag evaluation error"); }
    }
}
