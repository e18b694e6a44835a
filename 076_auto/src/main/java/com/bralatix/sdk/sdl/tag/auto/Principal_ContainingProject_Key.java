/*
 * Writes getKey of the project containing the scope's "current.Principal" to out via
 * write_if_not_null, with runtime errors logged rather than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Principal_ContainingProject_Key extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            com.bralatix.sdk.admin.Principal obj = (com.bralatix.sdk.admin.Principal) scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class);

                com.bralatix.sdk.Project inner = obj.getContainingProject();
                // Two lookups chain here; a null at either the principal or its project ends in
                // the NullPointerException handler.
                write_if_not_null(out, inner.getKey());

        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
