/*
 * Writes the URL of the latest entry reached from the current reference's traction id, built with
 * the scope's context and its current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TractionId_Latest_URL extends Tag {
    public Reference_TractionId_Latest_URL(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        try {
            // A null anywhere along this chain throws NullPointerException, which is logged as a
            // missing object so nothing is written; any other runtime error gets the generic
            // warning instead.
            write_if_not_null(out, scope.getCurrentReference().getTractionId().getLatest(scope.getContext()).getURL(scope.getCurrentUrlGenerator()));
        } catch (final NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (final RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
