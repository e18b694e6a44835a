/*
 * Writes getDisabledReason of the scope's "current.Plugin" object to out via write_if_not_null;
 * runtime errors are logged and produce no output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Plugin_DisabledReason extends Tag
{
    /**
     * IOException is declared but neither catch handles it, so any IOException propagates to the
     * caller.
     */
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            com.bralatix.sdk.Plugin obj = (com.bralatix.sdk.Plugin) scope.getVariable("current.Plugin", com.bralatix.sdk.Plugin.class);
            write_if_not_null(out, obj.getDisabledReason());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
