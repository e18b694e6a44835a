/*
 * Writes the status of the original reached through the traction id of the scope's
 * current.LabelName, evaluated for the scope's context. Runtime errors are logged rather than
 * rethrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Originally from LabelName.TractionId.Original.Status

public final class LabelName_TractionId_Original_Status extends Tag {
    public LabelName_TractionId_Original_Status(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            LabelName valueOf = scope.getVariable("current.LabelName", LabelName.class);
            // String.valueOf converts the status to text, so an object status that is null becomes
            // the text null rather than a null String.
            String retval = String.valueOf(valueOf.getTractionId().getOriginal().getStatus(scope.getContext()));
            write_if_not_null(out, retval);
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
    }
}
