/*
 * Writes the name of the scope's current label.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Name on Label(label)
public final class Label_Name extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            write_if_not_null(out, (scope.getCurrentLabel()).getName());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught; an IOException from writing still leaves eval.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
