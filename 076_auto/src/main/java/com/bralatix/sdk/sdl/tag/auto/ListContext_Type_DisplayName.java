/*
 * Writes the display name of the type of the list context stored in the scope as
 * current.ListContext.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// DisplayName on Type on ListContext(current)
public final class ListContext_Type_DisplayName extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            // Both the list context and its type must be non-null; either one missing throws
            // NullPointerException and is logged by the first handler.
            write_if_not_null(out, (((ListContext) scope.getVariable("current.ListContext", ListContext.class)).getType()).getDisplayName());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
