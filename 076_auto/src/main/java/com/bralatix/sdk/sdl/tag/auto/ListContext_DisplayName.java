/*
 * Writes the display name of the list context held in the scope under the current.ListContext
 * variable, read with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// DisplayName on ListContext(current)
public final class ListContext_DisplayName extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            // If the lookup yields null, the call throws NullPointerException; if it yields
            // another type, the cast throws ClassCastException, which the second handler logs.
            write_if_not_null(out, ((ListContext) scope.getVariable("current.ListContext", ListContext.class)).getDisplayName(scope.getContext()));
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
