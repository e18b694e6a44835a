/*
 * Writes the traction id's original for the current reference, turned into text by String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TractionId_Original extends Tag {
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, String.valueOf(scope.getCurrentReference().getTractionId().getOriginal()));
        } catch (final NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (final RuntimeException e) {
            // Any other runtime failure gets a generic warning; IOException is a checked
            // exception, so it is not caught here and leaves eval.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
