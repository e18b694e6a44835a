/*
 * Writes the local display name of the scope's current label.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// LocalDisplayName on Label(label)
public final class Label_LocalDisplayName extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        try	{
            write_if_not_null(out, (scope.getCurrentLabel()).getLocalDisplayName());
        } catch (NullPointerException e) {
            // If there is no current label, the dereference throws and this handler logs it; no
            // text is written.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
