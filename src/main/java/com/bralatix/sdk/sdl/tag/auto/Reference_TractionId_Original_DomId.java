/*
 * Writes the DOM id of the original entry of the current reference's traction id; the lookup takes
 * no context from the scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TractionId_Original_DomId extends Tag {
    public Reference_TractionId_Original_DomId(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        try {
            // A null in the chain is logged as a missing object and leaves the output untouched,
            // while an IOException is not caught here and propagates to the caller.
            write_if_not_null(out, scope.getCurrentReference().getTractionId().getOriginal().getDomId());
        } catch (final NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (final RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
