/*
 * Writes getDisplayName of the scope's "current.Principal" object to out via write_if_not_null; a
 * runtime error is logged and nothing is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Principal_DisplayName extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            com.bralatix.sdk.admin.Principal obj = (com.bralatix.sdk.admin.Principal) scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class);
            write_if_not_null(out, obj.getDisplayName());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            // Covers failures other than NullPointerException, for instance a ClassCastException
            // from the cast.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
