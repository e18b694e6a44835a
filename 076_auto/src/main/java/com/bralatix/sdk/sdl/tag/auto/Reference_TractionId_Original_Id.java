/*
 * Writes the id of the traction id's original for the current reference, converted with
 * String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TractionId_Original_Id extends Tag {
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, String.valueOf(scope.getCurrentReference().getTractionId().getOriginal().getId()));
        } catch (final NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (final RuntimeException e) {
            // Other runtime failures get a generic warning; IOException from writing is checked
            // and passes out of eval.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
