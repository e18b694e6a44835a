/*
 * Writes getDisplayName of the scope's "current.Plugin" object to out via write_if_not_null,
 * logging rather than throwing on runtime errors.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Plugin_DisplayName extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            com.bralatix.sdk.Plugin obj = (com.bralatix.sdk.Plugin) scope.getVariable("current.Plugin", com.bralatix.sdk.Plugin.class);
            write_if_not_null(out, obj.getDisplayName());
        } catch (NullPointerException e) {
            // Covers a null obj: the call on it throws NullPointerException before anything is
            // written.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
