/*
 * Writes the fqid of the current PageNameOperation's traction id through write_if_not_null, after
 * String.valueOf turns it into text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class PageNameOperation_TractionId_Fqid extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, String.valueOf(scope.getVariable("current.PageNameOperation", PageNameOperation.class).getTractionId().getFqid()));
        } catch (NullPointerException e) {
            // A null in the lookup chain throws before write_if_not_null is reached, and is logged
            // here as a missing object.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
