/*
 * Writes the URL of the traction id's original, taken from the current.PageNameOperation, built
 * with the scope's current URL generator rather than its context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TractionId_Original_URL extends Tag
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
            // The URL generator is fetched from the scope on each call, and an exception thrown by
            // getURL is logged by the same catch clauses as a lookup failure.
            write_if_not_null(p_out, operation.getTractionId().getOriginal().getURL(p_scope.getCurrentUrlGenerator()));
        }
        catch (NullPointerException npe) { logMissingObjectWarning(p_scope,npe); }
        catch (RuntimeException e) { logWarning(p_scope,e,"Unexpected SDL tag evaluation error"); }
    }
}
