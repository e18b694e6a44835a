/*
 * Writes the name of the list context stored in the scope as current.ListContext.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Name on ListContext(current)
public final class ListContext_Name extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            write_if_not_null(out, ((ListContext) scope.getVariable("current.ListContext", ListContext.class)).getName());
        } catch (NullPointerException e) {
            // A missing list context lands here and produces only a logged warning, with nothing
            // written.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
