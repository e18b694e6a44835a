/*
 * Writes getAccountName of the Principal held in the scope as "current.Principal" to out via
 * write_if_not_null, logging runtime errors instead of throwing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Principal_AccountName extends Tag
{
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            com.bralatix.sdk.admin.Principal obj = (com.bralatix.sdk.admin.Principal) scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class);
            write_if_not_null(out, obj.getAccountName());
        } catch (NullPointerException e) {
            // Hit when obj is null, since calling getAccountName on it throws before anything is
            // written.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
