/*
 * Writes the description of the scope's "current.Plugin" object to out through write_if_not_null,
 * logging instead of writing when a runtime error occurs.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Plugin_Description extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            com.bralatix.sdk.Plugin obj = (com.bralatix.sdk.Plugin) scope.getVariable("current.Plugin", com.bralatix.sdk.Plugin.class);
            // If getDescription throws, write_if_not_null is never reached, so this tag adds
            // nothing to out.
            write_if_not_null(out, obj.getDescription());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
