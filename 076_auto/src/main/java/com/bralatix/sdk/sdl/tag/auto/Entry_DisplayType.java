/*
 * Writes the current entry's display type to out via write_if_not_null; a NullPointerException
 * goes to logMissingObjectWarning and any other RuntimeException goes to logWarning, so this tag
 * never throws an unchecked failure to its caller.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final
class Entry_DisplayType
extends Tag
{
    public final
    void eval(Scope scope, PrintWriter out)
    throws IOException
    {
        try {
            write_if_not_null(
                out, scope.getCurrentEntry().getDisplayType());
        } catch (NullPointerException x) {
            logMissingObjectWarning(scope, x);
        } catch (RuntimeException x) {
            logWarning(scope, x, "Unexpected SDL tag evaluation error");
        }
    }
}
