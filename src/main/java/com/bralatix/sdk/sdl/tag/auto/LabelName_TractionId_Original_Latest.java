/*
 * Writes the latest value of the original, computed for the scope's context. The original is
 * reached via the traction id of the scope's current.LabelName, and any runtime error is logged
 * rather than rethrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

// Originally from LabelName.TractionId.Original.Latest

public final class LabelName_TractionId_Original_Latest extends Tag {
    public LabelName_TractionId_Original_Latest(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            LabelName valueOf = scope.getVariable("current.LabelName", LabelName.class);
            // String.valueOf makes the result non-null text: a null object result becomes the text
            // null rather than a null String.
            String retval = String.valueOf(valueOf.getTractionId().getOriginal().getLatest(scope.getContext()));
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
