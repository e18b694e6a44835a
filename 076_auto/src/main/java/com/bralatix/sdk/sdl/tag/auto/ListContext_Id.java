/*
 * Writes the id of the list context stored in the scope as current.ListContext.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Id on ListContext(current)
public final class ListContext_Id extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            // The value is looked up by key and cast; a null result goes to the first handler and
            // a wrong type to the second.
            write_if_not_null(out, ((ListContext) scope.getVariable("current.ListContext", ListContext.class)).getId());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
