/*
 * Writes the name of the type of the list context stored in the scope as current.ListContext.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Name on Type on ListContext(current)
public final class ListContext_Type_Name extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            // A null list context or a null type throws here and is caught below, so the tag
            // writes nothing.
            write_if_not_null(out, (((ListContext) scope.getVariable("current.ListContext", ListContext.class)).getType()).getName());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
