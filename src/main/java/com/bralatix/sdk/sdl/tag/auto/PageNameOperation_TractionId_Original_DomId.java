/*
 * Output SDL tag that writes the DOM id of the original behind the current PageNameOperation's
 * traction id to the given writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TractionId_Original_DomId extends Tag
{
    public PageNameOperation_TractionId_Original_DomId(Configuration configuration) {
        super(configuration);
    }

    public final void eval(
        Scope p_scope,
        PrintWriter p_out
    )
        throws IOException
    {
        // The NullPointerException handler must stay before the RuntimeException one, since Java
        // rejects a catch made unreachable by an earlier superclass catch; a null in the chain is
        // logged as a missing object.
        try
        {
            final PageNameOperation operation = p_scope.getVariable("current.PageNameOperation", PageNameOperation.class);
            write_if_not_null(p_out, operation.getTractionId().getOriginal().getDomId());
        }
        catch (NullPointerException npe) { logMissingObjectWarning(p_scope,npe); }
        catch (RuntimeException e) { logWarning(p_scope,e,"Unexpected SDL tag evaluation error"); }
    }
}
