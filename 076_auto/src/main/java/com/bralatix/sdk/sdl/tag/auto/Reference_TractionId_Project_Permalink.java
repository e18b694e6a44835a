/*
 * Writes the permalink of the current reference's traction id's project, built with the scope's
 * current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TractionId_Project_Permalink extends Tag {
    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, scope.getCurrentReference().getTractionId().getProject().getPermalink(scope.getCurrentUrlGenerator()));
        } catch (final NullPointerException e) {
            // A null at any step of the chain, including the URL generator call, is logged here as
            // a missing object.
            logMissingObjectWarning(scope, e);
        } catch (final RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
