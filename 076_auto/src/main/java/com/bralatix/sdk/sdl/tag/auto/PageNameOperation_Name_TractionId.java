/*
 * Writes, as text, the traction id reached through getName() on the scope variable
 * current.PageNameOperation.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Name_TractionId extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // String.valueOf yields the text null for a null traction id instead of throwing, so
            // only a missing variable or name reaches the missing-object warning.
            write_if_not_null(out,String.valueOf(scope.getVariable("current.PageNameOperation",PageNameOperation.class).getName().getTractionId()));
        }
        catch (NullPointerException e) { logMissingObjectWarning(scope,e); }
        catch (RuntimeException e) { logWarning(scope,e,"Unexpected SDL tag evaluation error"); }
    }
}
