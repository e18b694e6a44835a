/*
 * Output SDL tag that writes the section id of the original behind the current PageNameOperation's
 * traction id; runtime failures are logged and swallowed.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TractionId_Original_SectionId extends Tag
{
    public PageNameOperation_TractionId_Original_SectionId(Configuration configuration) {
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
            // The section id is passed to write_if_not_null as is, without the String.valueOf
            // conversion that the status, type and latest tags apply.
            write_if_not_null(p_out, operation.getTractionId().getOriginal().getSectionId());
        }
        catch (NullPointerException npe) { logMissingObjectWarning(p_scope,npe); }
        catch (RuntimeException e) { logWarning(p_scope,e,"Unexpected SDL tag evaluation error"); }
    }
}
