/*
 * Writes getPermalink of the project containing the scope's "current.Principal" to out, building
 * it with the scope's current URL generator; runtime errors are logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Principal_ContainingProject_Permalink extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            com.bralatix.sdk.admin.Principal obj = (com.bralatix.sdk.admin.Principal) scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class);

                com.bralatix.sdk.Project inner = obj.getContainingProject();
                // The URL generator is taken from the scope at evaluation time, so the written
                // link depends on whichever generator that scope holds.
                write_if_not_null(out, inner.getPermalink(scope.getCurrentUrlGenerator()));

        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
