/*
 * Writes, as text, the latest value obtained from the original entry of the current reference's
 * traction id in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TractionId_Original_Latest extends Tag {
    public Reference_TractionId_Original_Latest(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        try {
            // If getLatest returns a null reference, String.valueOf turns it into the text "null",
            // so write_if_not_null receives a non-null string; a null earlier in the chain throws
            // instead.
            write_if_not_null(out, String.valueOf(scope.getCurrentReference().getTractionId().getOriginal().getLatest(scope.getContext())));
        } catch (final NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (final RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
