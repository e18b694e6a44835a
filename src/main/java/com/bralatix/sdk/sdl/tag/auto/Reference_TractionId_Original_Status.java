/*
 * Writes the status of the original entry of the current reference's traction id, resolved in the
 * scope's context and converted to text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TractionId_Original_Status extends Tag {
    public Reference_TractionId_Original_Status(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        try {
            // A null status reference becomes the text "null" through String.valueOf, whereas a
            // null earlier in the chain throws and is logged as a missing object, so nothing is
            // written.
            write_if_not_null(out, String.valueOf(scope.getCurrentReference().getTractionId().getOriginal().getStatus(scope.getContext())));
        } catch (final NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (final RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
