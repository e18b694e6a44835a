/*
 * Writes the status display name found by calling getName() on the scope variable
 * current.PageNameOperation.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_Name_StatusDisplayName extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        // A null anywhere in the chain becomes a missing-object warning; the NullPointerException
        // catch must come before the broader RuntimeException catch or it would not compile.
        try
        {
            write_if_not_null(out,scope.getVariable("current.PageNameOperation",PageNameOperation.class).getName().getStatusDisplayName());
        }
        catch (NullPointerException e) { logMissingObjectWarning(scope,e); }
        catch (RuntimeException e) { logWarning(scope,e,"Unexpected SDL tag evaluation error"); }
    }
}
