/*
 * Writes the key of the project of the current.PageNameOperation's traction id, and passes it to
 * write_if_not_null without text conversion.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TractionId_Project_Key extends Tag
{
    public final void eval(
        Scope p_scope,
        PrintWriter p_out
    )
        throws IOException
    {
        // The cast after getVariable assumes the stored object is a PageNameOperation; if it is
        // not, the ClassCastException is logged by the generic RuntimeException clause.
        try
        {
            final PageNameOperation operation = (PageNameOperation)p_scope.getVariable("current.PageNameOperation", PageNameOperation.class);
            write_if_not_null(p_out, operation.getTractionId().getProject().getKey());
        }
        catch (NullPointerException npe) { logMissingObjectWarning(p_scope,npe); }
        catch (RuntimeException e) { logWarning(p_scope,e,"Unexpected SDL tag evaluation error"); }
    }
}
