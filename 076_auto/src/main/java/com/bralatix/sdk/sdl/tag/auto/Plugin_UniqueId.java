/*
 * Writes getUniqueId of the scope's "current.Plugin" object to out through write_if_not_null, with
 * runtime errors logged rather than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Plugin_UniqueId extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            com.bralatix.sdk.Plugin obj = (com.bralatix.sdk.Plugin) scope.getVariable("current.Plugin", com.bralatix.sdk.Plugin.class);
            write_if_not_null(out, obj.getUniqueId());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            // Catches anything else, such as a ClassCastException from the cast above.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
