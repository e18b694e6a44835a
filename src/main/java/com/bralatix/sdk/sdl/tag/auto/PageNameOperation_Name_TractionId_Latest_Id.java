/*
 * Writes getId of the latest value of the traction id, reached from scope variable
 * "current.PageNameOperation" via getName, getTractionId and getLatest, converted to text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Name_TractionId_Latest_Id extends Tag
{
    public PageNameOperation_Name_TractionId_Latest_Id(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try
        {
            // String.valueOf renders the id as text, and a null reference becomes the text "null"
            // rather than null when it reaches write_if_not_null.
            write_if_not_null(out,String.valueOf(scope.getVariable("current.PageNameOperation",PageNameOperation.class).getName().getTractionId().getLatest(scope.getContext()).getId()));
        }
        catch (NullPointerException e) { logMissingObjectWarning(scope,e); }
        catch (RuntimeException e) { logWarning(scope,e,"Unexpected SDL tag evaluation error"); }
    }
}
