/*
 * Writes the id of the current PageNameOperation's traction id through write_if_not_null, after
 * String.valueOf converts it. Lookup failures are logged and nothing is written.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TractionId_Id extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, String.valueOf(scope.getVariable("current.PageNameOperation", PageNameOperation.class).getTractionId().getId()));
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            // Runtime errors other than NullPointerException are logged and swallowed, so eval
            // returns normally.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
