/*
 * Writes the name of the traction id held by the scope's current.PageNameOperation object to the
 * template output, and logs instead of throwing when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TractionId_Name extends Tag
{
    public final void eval(
        Scope p_scope,
        PrintWriter p_out
    )
        throws IOException
    {
        // If the operation or its traction id is null, the chain throws before write_if_not_null
        // is reached, so nothing is written and a missing-object warning is logged.
        try
        {
            final PageNameOperation operation = (PageNameOperation)p_scope.getVariable("current.PageNameOperation", PageNameOperation.class);
            write_if_not_null(p_out, operation.getTractionId().getName());
        }
        catch (NullPointerException npe) { logMissingObjectWarning(p_scope,npe); }
        catch (RuntimeException e) { logWarning(p_scope,e,"Unexpected SDL tag evaluation error"); }
    }
}
