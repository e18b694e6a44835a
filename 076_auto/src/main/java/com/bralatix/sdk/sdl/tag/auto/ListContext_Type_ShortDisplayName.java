/*
 * Writes the short display name of the type of the list context stored in the scope as
 * current.ListContext.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// ShortDisplayName on Type on ListContext(current)
public final class ListContext_Type_ShortDisplayName extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            // The type is read without the scope's context, unlike the list context's own display
            // name; a null type is reported as a missing object.
            write_if_not_null(out, (((ListContext) scope.getVariable("current.ListContext", ListContext.class)).getType()).getShortDisplayName());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
