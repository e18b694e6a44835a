/*
 * Writes the id of the project containing the scope's "current.Principal" to out, converting it to
 * text first; any runtime error is logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Principal_ContainingProject_Id extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            com.bralatix.sdk.admin.Principal obj = (com.bralatix.sdk.admin.Principal) scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class);

                com.bralatix.sdk.Project inner = obj.getContainingProject();
                // String.valueOf turns the id into text, so a numeric id of 42 is written as "42".
                write_if_not_null(out, String.valueOf(inner.getId()));

        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
