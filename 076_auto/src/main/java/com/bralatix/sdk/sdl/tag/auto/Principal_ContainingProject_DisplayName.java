/*
 * Follows the scope's "current.Principal" to its containing project and writes that project's
 * display name to out via write_if_not_null, logging runtime errors.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Principal_ContainingProject_DisplayName extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            com.bralatix.sdk.admin.Principal obj = (com.bralatix.sdk.admin.Principal) scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class);

                com.bralatix.sdk.Project inner = obj.getContainingProject();
                // A null project from getContainingProject throws here and is logged as a missing
                // object, just like a null principal.
                write_if_not_null(out, inner.getDisplayName());

        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
