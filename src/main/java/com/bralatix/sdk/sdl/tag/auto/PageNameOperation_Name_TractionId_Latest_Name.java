/*
 * Writes getName of the latest value of the traction id, which is itself reached through getName
 * of the scope variable "current.PageNameOperation", so getName is used at two levels.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Name_TractionId_Latest_Name extends Tag
{
    public PageNameOperation_Name_TractionId_Latest_Name(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // No String.valueOf here, so a null name reaches write_if_not_null as null rather than
            // as the text "null".
            write_if_not_null(out,scope.getVariable("current.PageNameOperation",PageNameOperation.class).getName().getTractionId().getLatest(scope.getContext()).getName());
        }
        catch (NullPointerException e) { logMissingObjectWarning(scope,e); }
        catch (RuntimeException e) { logWarning(scope,e,"Unexpected SDL tag evaluation error"); }
    }
}
