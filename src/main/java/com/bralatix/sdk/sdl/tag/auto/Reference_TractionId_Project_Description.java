/*
 * Writes the description of the project linked to the current reference's traction id, resolved in
 * the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Reference_TractionId_Project_Description extends Tag {
    public Reference_TractionId_Project_Description(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(final Scope scope, final PrintWriter out) throws IOException {
        try {
            // Without String.valueOf the description goes to write_if_not_null exactly as
            // returned, so a null description is passed on as null rather than as the text "null".
            write_if_not_null(out, scope.getCurrentReference().getTractionId().getProject().getDescription(scope.getContext()));
        } catch (final NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (final RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
