/*
 * Output SDL tag that writes, as text, the status of the original behind the current
 * PageNameOperation's traction id, computed for the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TractionId_Original_Status extends Tag
{
    public PageNameOperation_TractionId_Original_Status(Configuration configuration) {
        super(configuration);
    }

    public final void eval(
        Scope p_scope,
        PrintWriter p_out
    )
        throws IOException
    {
        try
        {
            final PageNameOperation operation = p_scope.getVariable("current.PageNameOperation", PageNameOperation.class);
            // The context passed to getStatus comes from the same scope that supplied the
            // operation; the result is converted with String.valueOf before the write.
            write_if_not_null(p_out, String.valueOf(operation.getTractionId().getOriginal().getStatus(p_scope.getContext())));
        }
        catch (NullPointerException npe) { logMissingObjectWarning(p_scope,npe); }
        catch (RuntimeException e) { logWarning(p_scope,e,"Unexpected SDL tag evaluation error"); }
    }
}
