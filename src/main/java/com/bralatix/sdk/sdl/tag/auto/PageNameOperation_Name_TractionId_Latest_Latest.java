/*
 * Writes the latest of the latest: getLatest on the traction id from scope variable
 * "current.PageNameOperation", then getLatest again on that result, both with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Name_TractionId_Latest_Latest extends Tag
{
    public PageNameOperation_Name_TractionId_Latest_Latest(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // String.valueOf prints the second getLatest result as text; a null from the first
            // getLatest throws and is logged, while a null from the second prints "null".
            write_if_not_null(out,String.valueOf(scope.getVariable("current.PageNameOperation",PageNameOperation.class).getName().getTractionId().getLatest(scope.getContext()).getLatest(scope.getContext())));
        }
        catch (NullPointerException e) { logMissingObjectWarning(scope,e); }
        catch (RuntimeException e) { logWarning(scope,e,"Unexpected SDL tag evaluation error"); }
    }
}
