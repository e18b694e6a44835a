/*
 * Writes getName of the project returned by getContainingProject for the scope's
 * "current.Principal" to out via write_if_not_null; runtime errors are logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Principal_ContainingProject_Name extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            com.bralatix.sdk.admin.Principal obj = (com.bralatix.sdk.admin.Principal) scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class);

                com.bralatix.sdk.Project inner = obj.getContainingProject();
                write_if_not_null(out, inner.getName());

        } catch (NullPointerException e) {
            // A null principal and a null project log the same warning, so the log alone does not
            // say which link was missing.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
