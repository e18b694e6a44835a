/*
 * Writes the id history URL of the scope's "current.PageName" object to the output, built with the
 * scope's current URL generator; runtime failures are logged, not thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageName_IdHistoryUrl extends Tag {

    public final void eval(Scope scope, PrintWriter out)
               throws IOException {
        try {
            write_if_not_null(out,
                ((com.bralatix.sdk.PageName)scope.getVariable("current.PageName",com.bralatix.sdk.PageName.class)).getIdHistoryUrl(scope.getCurrentUrlGenerator()));
        } catch (NullPointerException e) {
            // NullPointerException has to be caught before RuntimeException, its superclass, or
            // this clause would be unreachable.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }

}
